/*
 * Gathers stateless Android helpers for activity animations, background cache deletion, Glide
 * image loading, bitmap download, network checks, adaptive banner ads and view pager transformers.
 * The banner path starts in loadBannerAd, which sizes the AdView from the display width and keeps
 * it hidden; BannerAdListener then moves it into its container once it has loaded.
 * randomTransformerIndex produces indices that setPageTransformer maps to transformer classes.
 * scheduleWallpaperChange registers alarms that broadcast to ScreenLockUnlockReciever and a
 * periodic job run by MyJobSchedulerService. Several helpers catch exceptions and log them rather
 * than throw.
 */
package app.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ToxicBakery.viewpager.transforms.ABaseTransformer
import com.ToxicBakery.viewpager.transforms.AccordionTransformer
import com.ToxicBakery.viewpager.transforms.CubeOutTransformer
import com.ToxicBakery.viewpager.transforms.DefaultTransformer
import com.ToxicBakery.viewpager.transforms.DepthPageTransformer
import com.ToxicBakery.viewpager.transforms.ForegroundToBackgroundTransformer
import com.ToxicBakery.viewpager.transforms.RotateDownTransformer
import com.ToxicBakery.viewpager.transforms.RotateUpTransformer
import com.ToxicBakery.viewpager.transforms.ScaleInOutTransformer
import com.ToxicBakery.viewpager.transforms.StackTransformer
import com.ToxicBakery.viewpager.transforms.TabletTransformer
import com.ToxicBakery.viewpager.transforms.ZoomInTransformer
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.broadcastRecievers.ScreenLockUnlockReciever
import `in`.welroZa.wallepop.services.MyJobSchedulerService

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("unused")
object AppUtils {
    /**
     * Deletes depth-first: children go before their directory, since a non-empty directory cannot
     * be deleted. Because of the && short-circuit, once one deletion fails the remaining entries
     * are not attempted and false is returned.
     */
    private fun deleteDirectory(f: File?): Boolean {
        var correctlyDeleted = true
        if (f!!.isDirectory) {
            val files = f.list()
            val len = files.size
            for (i in 0 until len) {
                correctlyDeleted = correctlyDeleted && deleteDirectory(File(f, files[i]))
            }
        }
        return correctlyDeleted && f.delete()
    }

    private fun getAdSize(context: Context, display: Display): AdSize {
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density
        // Converts pixels to density-independent units for the adaptive banner API; for example,
        // 1080 px at density 2.75 gives 392 after truncation.
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    private fun getDrawableId(name: String, context: Context): Int {
        // Looks up a drawable by its resource name in this app's package; returns 0 when no such
        // drawable exists.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    //Start Custom Activity Animator
    fun applyEnterAnimation(con: Context?) {
        try {
            // Only an AppCompatActivity can override the pending transition; null and other
            // contexts are ignored.
            if (con != null && con is AppCompatActivity) {
                con.overridePendingTransition(R.anim.anim_slide_in, R.anim.anim_slide_out)
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    fun applyExitAnimation(context:Context){
        try {
            // A context that is not an AppCompatActivity makes this cast throw, and the exception
            // is only logged.
            val activity = context as AppCompatActivity
            activity.overridePendingTransition(R.anim.animation_slide_right_in, R.anim.animation_slide_out_right)
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    //End Custom Activity Animator
    //Delete Cache Directory
    fun clearCache(context: Context) {
        // Runs on the IO dispatcher so the recursive deletion stays off the calling thread; the
        // cache directory itself is deleted along with its contents.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val dir = context.cacheDir
                if (dir == null || !dir.isDirectory) {
                    return@launch
                }
                deleteDirectory(dir)
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
        }

    }

    fun loadImageResource(view: ImageView?, imgName: String?, context: Context) {
        // A null or empty name clears the view; a non-empty name with a null view does nothing.
        if (imgName != null && !imgName.equals("", ignoreCase = true)) {
            if (view != null) {
                val resId = getDrawableId(imgName, context)
                Glide.with(context)
                    .load(resId)
                    .into(view)
            }
        } else {
            view?.setImageDrawable(null)
        }
    }

    fun loadImageFile(context:Context, mfile:File?, imageView:ImageView?){
        // Without storage permission nothing is loaded, and the view keeps whatever it showed.
        if (StoragePermissions.hasStoragePermission(context)) {
                try {
                    // A null imageView makes the !! throw inside the try, so the failure is logged
                    // rather than passed on.
                    Glide.with(context)
                        .load(mfile)
                        .apply(RequestOptions().placeholder(context.resources.getDrawable(R.drawable.transparent_icon))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(imageView!!)
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Performs blocking network I/O, so it must be called off the main thread.
     */
    fun downloadBitmap(address: String?): Bitmap? {
        return try {
            // Invalid addresses, including null, return null without any network access.
            if (URLUtil.isValidUrl(address)) {
                val url = URL(address)
                val connection = url.openConnection()
                // The cast throws for a URL whose connection is not HTTP; the catch turns that
                // into a null result.
                connection as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                // use closes the stream even when decoding throws; decodeStream gives null for
                // data it cannot decode.
                return input.use { BitmapFactory.decodeStream(it) }
            }
            null
        } catch (e: Exception) {
            AppLogger.logException(e)
            null
        }
    }

    fun randomTransformerIndex(): Int {
        val random = Random()
        // nextInt(13) gives 0 to 12, so the result lies in 1..13, each of which is a case in
        // setPageTransformer.
        var index = random.nextInt(13) + 1
        if (index == 0) {
            index++
        }
        if (index == 14) {
            index -= 1
        }
        return index
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    fun loadBannerAd(context: Context, display: Display?,
                            adId: String?, adView: AdView, adContainerView: FrameLayout) {
        // A null adId keeps whatever unit id adView already has.
        if (adId != null) {
            adView.adUnitId = adId
        }
        // Empties the container so an earlier banner does not stay visible; the new one is added
        // only once it has loaded.
        adContainerView.removeAllViews()
        // display must be non-null; otherwise the !! throws before any ad is requested.
        val newAdSize = getAdSize(context, display!!)
        adView.adSize = newAdSize
        // Stays hidden until BannerAdListener.onAdLoaded adds it to the container and shows it.
        adView.visibility = View.GONE
        val adRequest = buildAdRequest()
        adView.loadAd(adRequest)
        adView.adListener = BannerAdListener(adContainerView, adView)
    }

    /**
     * Shows the banner only after a successful load and keeps it hidden when loading fails.
     */
    class BannerAdListener(private val adContainerView: FrameLayout, private val adView: AdView)
        : AdListener() {
        override fun onAdFailedToLoad(errorCode: LoadAdError) {
            adView.visibility = View.GONE
            AppLogger.errorWithClass("Error Load Banner: $errorCode", AppUtils::class.java)
        }

        override fun onAdLoaded() {
            // Clearing first keeps a single banner in the container even if onAdLoaded runs more
            // than once.
            adContainerView.removeAllViews()
            try {
                adContainerView.addView(adView)
                adView.visibility = View.VISIBLE
            } catch (e: Exception) {
                // addView throws if adView already has another parent; the container is then left
                // empty.
                adContainerView.removeAllViews()
            }
        }
    }

    fun showToast(con: Context?, msg: String?) {
        try {
            // Uses the long duration; failures such as a null context are logged instead of
            // thrown.
            Toast.makeText(con, msg, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    fun openUrl(context: Context, url: String?) {
        // If no activity can handle the URL, the ActivityNotFoundException reaches the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun setPageTransformer(context: Context, transformerIndex: Int,
                                  mAutoScrollViewPager: AutoScrollViewPager) {
        AppLogger.debugWithClass(context.javaClass.simpleName + " INDEX: " + transformerIndex, AppUtils::class.java)
        try {
            @Suppress("DEPRECATION") val transformer: ABaseTransformer?
            transformer = when (transformerIndex) {
                1 -> DefaultTransformer()
                2 -> TabletTransformer()
                3 -> AccordionTransformer()
                4 -> CubeOutTransformer()
                5 -> DepthPageTransformer()
                6 -> RotateDownTransformer()
                7 -> ForegroundToBackgroundTransformer()
                8 -> RotateDownTransformer()
                9 -> RotateUpTransformer()
                10 -> ScaleInOutTransformer()
                11 -> StackTransformer()
                12 -> TabletTransformer()
                13 -> ZoomInTransformer()
                14 -> ZoomOutSlideTransformer()
                else -> ZoomInTransformer()
            }
            mAutoScrollViewPager.setPageTransformer(true, transformer)
        } catch (e:Exception) {
            AppLogger.logException(e)
        }
    }


    fun scheduleWallpaperChange(context:Context) {
        try {
            AppLogger.debugWithClass("Alarm Sheduled run above lolipop version ", AppUtils::class.java)

            // 15 minutes in milliseconds: 1000 * 60 * 15 = 900000.
            val time = 1000 * 60 * 15.toLong() // 60000 = 1 Minute

            val i = Intent(context, ScreenLockUnlockReciever::class.java)
            i.action = "in.welroZa.wallepop.broadcastRecievers.ScreenLockUnlockReciever"
            val pi: PendingIntent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE)
                    } else {
                        PendingIntent.getBroadcast(context, 0, i, 0)
                    }

            var am: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as (AlarmManager)
            // Alarm Clock
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAndAllowWhileIdle exists only from API 23 and may fire while the device is
                // idle.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi)
            }
            // Repeats about every 30 minutes (60000 * 30 = 1800000 ms), starting now; inexact, so
            // the system may batch deliveries.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    (60000 * 30).toLong(), pi)

            AppLogger.debugWithClass("Alarm Sheduled run aove lolipop ",AppUtils::class.java)
            val js =
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val mServiceComponent = ComponentName(context, MyJobSchedulerService::class.java)
            // Job id 1: scheduling again with the same id replaces the pending job instead of
            // adding a second one.
            val builder = JobInfo.Builder(1, mServiceComponent)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // Runs every 15 minutes, which is the smallest period recent Android versions allow.
            builder.setPeriodic(time)
            builder.setPersisted(true)
            builder.setRequiresDeviceIdle(false)
            builder.setRequiresCharging(false)
            val result = js.schedule(builder.build())
            AppLogger.debugWithClass(if (result == JobScheduler.RESULT_SUCCESS) "Job Sheduled run " else "Job Sheduled not run ", AppUtils::class.java)
        }catch (e:Exception){
            // Failures here print a stack trace rather than going through AppLogger.
            e.printStackTrace()
        }
    }

}
