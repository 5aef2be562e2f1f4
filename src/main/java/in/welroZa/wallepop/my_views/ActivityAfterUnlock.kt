/*
 * Shows a near-fullscreen screen with an auto-scrolling pager of the gallery images marked as
 * selected, plus a banner ad that appears once it loads. startWithGallery closes any live
 * instance, stops the service's wallpaper timer and launches this activity, either directly or
 * through the service on Android 10 and later. onCreate sizes the window, loads or creates the
 * gallery settings and wires the views, then setupPager fills and starts the pager on a
 * main-thread coroutine scope. The static current reference tracks the live instance and is
 * cleared on close, back and destroy. The service timer stays stopped while the screen is visible
 * and is restarted from onPause, and a background thread closes the screen after five minutes.
 */
package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import app.gallery.GalleryDatabase
import app.gallery.PreferenceDataBase
import model.GalleryImage
import model.GallerySetting
import app.options.IntervalOptions
import app.adapters.GalleryPagerAdapter
import app.utils.AppLogger
import app.utils.AppUtils
import app.utils.StoragePermissions
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ActivityAfterUnlock : AppCompatActivity() {

    var galleryAdapter: GalleryPagerAdapter? = null
    /**
     * Holds every image loaded from the intent or the database; only the selected subset reaches
     * the adapter.
     */
    private val images = mutableListOf<GalleryImage>()
    private lateinit var gallerySetting: GallerySetting
    lateinit var preferenceDataBase: PreferenceDataBase
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * setupPager cancels this job and scope and replaces both, so InitErrorHandler only covers
     * coroutines launched before that replacement.
     */
    private var job: Job =SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job+InitErrorHandler())

   lateinit var pager: AutoScrollViewPager
    lateinit var backgroundImage: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var adLayout: RelativeLayout
     lateinit var adView:AdView
    private lateinit var closeButton: TextAwesome
    private var autoBackThread: Thread? = null
    /**
     * Refers to the activity itself, so it is only usable while this instance is alive.
     */
    val context: Context = this

    companion object {
        /**
         * Set in onCreate and cleared when this instance closes or is destroyed.
         */
        private var current:ActivityAfterUnlock?=null
        fun getInstance():ActivityAfterUnlock?{
            return current
        }

        /**
         * gallery must be an ArrayList or null, because the cast on the extra below throws for any
         * other List type.
         */
        fun startWithGallery(context: Context, gallery: List<GalleryImage>?) {
            if(getInstance()!=null){
                getInstance()?.onBackPressed()
                AppLogger.debugWithClass("Back pressed force",ScreenOnOffWallPaperChangeService::class.java)
            }
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
            val intent = Intent(context, ActivityAfterUnlock::class.java).apply {
                putParcelableArrayListExtra("GalleryKey", gallery as ArrayList<GalleryImage>?)
                // NEW_TASK is required when context is not an activity, such as the service.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // On Android 10 and later the launch goes through the service's startInBackground
            // instead of a direct startActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ScreenOnOffWallPaperChangeService.startInBackground(context, intent)
            } else {
                context.startActivity(intent)
            }
        }
    }


    /**
     * Logs uncaught exceptions from coroutines in the initial scope.
     */
    class InitErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)

        }
    }

    /**
     * Used only when cancelling or rebuilding the scope in setupPager throws.
     */
    class FallbackErrorHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    /**
     * The handler for the scope that setupPager normally builds.
     */
    class ErrorLogHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }


    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        current =this
        val dm = this.resources.displayMetrics
        // The window is 103% of the screen width and 96% of its height; for example, a 1080x2340
        // display gives 1112x2246 after truncation.
        val w = (dm.widthPixels * 1.03).toInt()
        val h = (dm.heightPixels * .96).toInt()
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_after_unlock)
        try {
            this.window.attributes.windowAnimations = R.style.DialogAnimation_2
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        this.window.setLayout(w, h)
        // Throws if getInstance returns null.
        preferenceDataBase = PreferenceDataBase.getInstance(context)!!
        // When nothing is stored, a default setting is saved at once, so later runs read the same
        // values.
        gallerySetting = preferenceDataBase.getGallerySetting() ?: GallerySetting().also { preferenceDataBase.saveGallerySetting(it) }

        pager = findViewById(R.id.autoScrollPager)
        backgroundImage = findViewById(R.id.mainScreenBackground)
        progressBar = findViewById(R.id.progressBar)
        adLayout = findViewById(R.id.adLayout)
        closeButton = findViewById(R.id.closeBtn)
        adView = findViewById(R.id.adView)
        // Stays hidden until onAdLoaded or onResume shows it.
        adLayout.visibility = View.GONE
        setupAds()

        closeButton = findViewById(R.id.closeBtn)
        // Unlike onBackPressed, this path also pauses the ad and clears current without checking
        // which instance it holds.
        closeButton.setOnClickListener {
            adLayout.visibility=View.GONE
            adView.pause()
            current =null
            pager.stopAutoScroll()
            finish()
            AppUtils.applyExitAnimation(context)
        }

        // Without storage permission the screen closes at once, but the auto-close thread below
        // still starts, and onDestroy interrupts it.
        if (StoragePermissions.hasStoragePermission(context)) {
            if(ScreenOnOffWallPaperChangeService.getInstance()!=null){
              ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
            }
            setupPager()
        } else {
          onBackPressed()
        }
        // Sleeps on its own thread so onCreate returns at once. After 5 minutes the screen closes
        // itself, and the close is posted to the UI thread because onBackPressed touches views.
        // onDestroy interrupts the sleep, which ends the thread without a close.
        autoBackThread = Thread{
            this.scheduleAutoBack()
        }.apply { start() }
    }

    private fun scheduleAutoBack() {


        try{
         // 1000 × 60 × 5 = 300000 ms.
         Thread.sleep(1000L*60*5)   // wait for 5 min 
        }catch (e:InterruptedException){
            // An interrupt means onDestroy ran, so the thread ends without touching the finished
            // activity.
            return
        }
        runOnUiThread {
            goBack()
        }
    }

    private fun goBack() {
        onBackPressed()
    }

    private fun setupPager() {
        try {
            // Cancelling the old scope stops any earlier pager load still running. A fresh job is
            // needed afterwards because a cancelled scope cannot launch again.
            scope.cancel()
            job = SupervisorJob()
            scope = CoroutineScope(Dispatchers.Main + job + ErrorLogHandler())
        } catch (e: Exception) {
            AppLogger.logException(e)
            job = SupervisorJob()
            scope = CoroutineScope(Dispatchers.Main + job + FallbackErrorHandler())
        }
        scope.launch {
            progressBar.visibility = View.VISIBLE
            images.clear()
            val intent = intent
            // Images passed through the intent take precedence; the full database is read only
            // when the key is absent.
            if (intent != null && intent.hasExtra("GalleryKey")) {
                intent.getParcelableArrayListExtra<GalleryImage>("GalleryKey")?.let {
                    images.addAll(it)
                }
            } else {
                images.addAll(GalleryDatabase.loadAll(context))
            }
            // Only images with isGallerySelected are shown. They are shuffled when displayOrder is
            // "Random", in any letter case, and otherwise keep their loaded order.
            val list = images.filter { it.isGallerySelected }.toMutableList()
            if (gallerySetting.displayOrder.equals("Random", ignoreCase = true)) {
                list.shuffle()
            }

            if(list.isEmpty()){
                context.startActivity(
                    Intent(context, ActivityMainGallery::class.java)
                )
                AppUtils.showToast(context, "Please add some image to gallery")
               onBackPressed()
            }

            // Clears views left from an earlier setup before the adapter is attached again.
            if (pager.childCount > 0) pager.removeAllViews()

            // An existing adapter is refilled in place rather than replaced, so the same instance
            // is assigned to the pager below.
            if (galleryAdapter != null) {
                galleryAdapter?.items?.clear()
                galleryAdapter?.notifyDataSetChanged()
                galleryAdapter?.items?.addAll(list)
                galleryAdapter?.notifyDataSetChanged()
            } else {
                galleryAdapter = GalleryPagerAdapter(supportFragmentManager, list)
            }
            // The saved animation name is matched case-insensitively against
            // IntervalOptions.animationNames(). An unknown name gives -1, which falls back to
            // index 0.
            var selectedIndex = IntervalOptions.animationNames().indexOfFirst { it.equals(gallerySetting.animationName, ignoreCase = true) }
            if(selectedIndex<0)selectedIndex=0

            // Removing the previous listener keeps repeated setupPager calls from stacking several
            // transformer-changing listeners.
            pageChangeListener?.let {
                pager.removeOnPageChangeListener(it)
            }

            pageChangeListener = null

            // Index 0 sets one random transformer for the whole session. Index 1 picks a new
            // random transformer on every scroll-state change. Any other index is passed straight
            // through, so a name at position 3 calls setPageTransformer with 3.
            when (selectedIndex) {
                0 -> {
                    AppUtils.setPageTransformer(
                        context,
                        AppUtils.randomTransformerIndex(), pager
                    )
                }
                1 -> {
                    pageChangeListener = object :ViewPager.OnPageChangeListener{
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageSelected(position: Int) {

                        }

                        override fun onPageScrollStateChanged(state: Int) {
                            AppUtils.setPageTransformer(
                                context,
                                AppUtils.randomTransformerIndex(), pager
                            )
                        }
                    }
                    pager.addOnPageChangeListener(pageChangeListener!!)
                }
                else -> {
                    AppUtils.setPageTransformer(
                        context,
                        selectedIndex, pager
                    )
                }
            }


            // Cycling, touch-stop and the duration factors are set before the adapter is attached
            // and auto-scroll begins.
            pager.setCycle(true)
            pager.moveTo(0)
            pager.setAutoScrollDurationFactor(10.0)
            pager.setSwipeScrollDurationFactor(5.0)
            pager.setStopScrollWhenTouch(true)
            // animationDuration is multiplied by 1000, so a setting of 5 gives a 5000 interval.
            pager.setInterval(gallerySetting.animationDuration.times(1000))
            pager.adapter = galleryAdapter
            pager.startAutoScroll()
            // The progress bar shown at the start of the coroutine is hidden only after the pager
            // has started.
            progressBar.visibility = View.GONE
        }

    }


    private fun setupAds() {
        // The SDK is initialized before the first ad request is loaded.
        MobileAds.initialize(context)
        val adRequest = AppUtils.buildAdRequest()
        adView.loadAd(adRequest)
        adView.adListener = object : AdListener() {
            // A failed load hides only the ad view; adLayout keeps whatever visibility onCreate or
            // onResume gave it.
            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                adView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                adLayout.visibility = View.VISIBLE
                adView.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Clearing current stops startWithGallery from trying to close an instance that is already
     * finishing. A newer instance that is current stays so.
     */
    override fun onBackPressed() {
        AppLogger.debugWithClass("Back pressed", ActivityAfterUnlock::class.java)
        if (current === this) current = null
        pager.stopAutoScroll()
        finish()
        AppUtils.applyExitAnimation(context)
    }

    override fun onDestroy() {
        // Cancelling the scope stops an unfinished pager load, and the interrupt ends the
        // five-minute sleep.
        scope.cancel()
        autoBackThread?.interrupt()
        if (current === this) current = null
        // current is cleared only if it still points here, so a newer instance stays registered.
        adView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Leaving the foreground lets the service resume its wallpaper timer; onResume stops it
        // again.
        ScreenOnOffWallPaperChangeService.restartTimerIfRunning()
        AppUtils.clearCache(context)
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The ad area is shown and resumed only while a network is available, and hidden and
        // paused otherwise.
        if (AppUtils.isNetworkAvailable(context)) {
            adLayout.visibility = View.VISIBLE
            adView.resume()
        } else {
            adLayout.visibility = View.GONE
            adView.pause()
        }
        // Finishes the main gallery screen if one is open.
        ActivityMainGallery.getInstance()?.finish()
        // The screen closes itself when the service exists and reports a last call state other
        // than 0.
        if(ScreenOnOffWallPaperChangeService.getInstance()!=null && ScreenOnOffWallPaperChangeService.getLastCallState()!=0){
            this.onBackPressed()
        }
        ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
    }
}
