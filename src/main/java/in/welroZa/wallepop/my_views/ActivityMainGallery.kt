/*
 * Runs the app's main screen. It lists every stored gallery image with three checkboxes: gallery,
 * lock screen and wallpaper. An auto-scrolling pager above the list shows only the images marked
 * for the gallery. Each load runs on a freshly built main-thread coroutine scope and fills the
 * shared images list that GalleryAdapter reads directly. The add-files and settings screens return
 * through onActivityResult with request codes 10 and 12, which trigger a reload. onResume loads an
 * interstitial ad, which is shown on the next activity result, and checks Play for an in-app
 * update.
 */
package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import app.adapters.GalleryPagerAdapter
import app.gallery.GalleryDatabase
import app.gallery.PreferenceDataBase
import model.GalleryImage
import model.GallerySetting
import app.options.IntervalOptions
import app.utils.AppLogger
import app.utils.AppUtils
import app.utils.StoragePermissions
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ActivityMainGallery : AppCompatActivity() {
    /**
     * Created in onCreate and created again in onResume if still null; only this class can assign
     * it, while others can read it through the public getter.
     */
    var mAppUpdateManager: AppUpdateManager? = null
        private set
    /**
     * The same list object is handed to GalleryAdapter, so clearing or filling it here changes
     * what the list shows. It holds every loaded image, not only those marked for the gallery.
     */
    val images: MutableList<GalleryImage> = mutableListOf()
    /**
     * resetScope replaces both job and scope on every load. Adapter callbacks that launch work use
     * whichever scope is current at that moment.
     */
    private lateinit var job: Job
    private lateinit var scope: CoroutineScope
    /**
     * Set when the settings screen is opened so that onPause does not restart the wallpaper timer
     * on the way out; onResume clears it again.
     */
    private var fromSettings = false
    private lateinit var recyclerViewGallary: RecyclerView
    private lateinit var helpMenuFab: FloatingActionButton
    private lateinit var fabMenu: FloatingActionsMenu
    private lateinit var autoScrollPager: AutoScrollViewPager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var noImageTv: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var noImageGallery: TextView
    private lateinit var addFilesButton: FloatingActionButton
    private lateinit var settingButton: FloatingActionButton
    private lateinit var ratingButton: FloatingActionButton
    private lateinit var moreAppsButton: FloatingActionButton
    private lateinit var shareButton: FloatingActionButton
    private lateinit var toolbar: Toolbar
    private lateinit var context: Context
    private lateinit var preferenceDataBase: PreferenceDataBase
    private lateinit var gallerySetting: GallerySetting
    /**
     * Stays null until storage permission is granted in onCreate, or until a reload with
     * showProgress set creates it.
     */
    private var galleryAdapter: GalleryAdapter? = null
    private var pagerAdapter: GalleryPagerAdapter? = null
    /**
     * Only set for animation option 1. Every reload removes it before a new one can be added, so
     * listeners do not pile up on the pager.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Loaded in onResume and shown in onActivityResult. It is cleared after it is dismissed or
     * fails to show, so the next onResume loads a new one.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Runs at construction, before onCreate. Because the scope uses Dispatchers.Main, coroutine
     * bodies can touch views directly, and a SupervisorJob keeps one failed child from cancelling
     * the others.
     */
    init {
        job = SupervisorJob()
        scope = CoroutineScope(Dispatchers.Main + job + InitErrorHandler())
    }

    companion object {
        /**
         * Assigned in onCreate and cleared in onDestroy, so getInstance returns null whenever no
         * instance of this screen is alive.
         */
        private var mInstance: ActivityMainGallery? = null
        fun getInstance(): ActivityMainGallery? {
            return mInstance
        }

        /**
         * Called from a plain background thread in onCreate, so the subscription call never runs
         * on the UI thread.
         */
        private fun subscribeToTopic() {
            FirebaseMessaging.getInstance().subscribeToTopic("wallepop")
        }

        private fun onMobileAdsInitialized(initializationStatus: InitializationStatus) {
            // Nothing to do once the ads SDK is ready
        }

    }

    /**
     * Installed only in the fallback scope that resetScope builds when cancelling the old scope
     * throws. It logs any uncaught exception from a launch in that scope.
     */
    class ResetErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    /**
     * Installed in the first scope, built at construction. Like the other two handlers, it only
     * logs the exception.
     */
    class InitErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    /**
     * Installed in every scope that resetScope builds normally, so uncaught failures during loads
     * and adapter updates are logged rather than crashing the app.
     */
    class LoadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    /**
     * Cancels whatever is still pending in the old scope, such as an earlier load, before a new
     * load starts. The replacement scope gets a new SupervisorJob because a cancelled job cannot
     * launch new children.
     */
    private fun resetScope() {
        try {
            scope.cancel()
            job = SupervisorJob()
            scope = CoroutineScope(Dispatchers.Main + job + LoadErrorHandler())
        } catch (e: Exception) {
            AppLogger.logException(e)
            job = SupervisorJob()
            scope = CoroutineScope(Dispatchers.Main + job + ResetErrorHandler())
        }
    }


    /**
     * Empties the list at once, then on a fresh scope reloads all images and rebuilds the pager
     * from those marked for the gallery. It applies the chosen page animation and starts auto
     * scrolling. showProgress controls both the spinner and whether the list adapter is created or
     * refreshed at the end.
     */
    private fun loadGalleryImages(showProgress: Boolean) {
        images.clear()
        galleryAdapter?.notifyDataSetChanged()
        if (showProgress) progressBar.visibility = View.VISIBLE
        resetScope()
        scope.launch {
            val galleryImages = GalleryDatabase.loadAll(context)
            images.addAll(galleryImages)
            val galleryImagesForList = mutableListOf<GalleryImage>()
            // Example: if five images are loaded and two have isGallerySelected set, the pager
            // receives those two while the list still shows all five.
            for (image in images) {
                if (image.isGallerySelected)
                    galleryImagesForList.add(image)
            }
            // The check ignores case, so "random" or "RANDOM" in the settings also shuffles the
            // pager order.
            if (gallerySetting.displayOrder.equals("Random", true)) {
                galleryImagesForList.shuffle()
            }

            if (autoScrollPager.childCount > 0) {
                autoScrollPager.removeAllViews()
            }

            // An existing pager adapter is reused: its items are cleared and the change is
            // announced before the new items are added, so the pager first sees an empty set.
            if (pagerAdapter != null) {
                pagerAdapter?.items?.clear()
                pagerAdapter?.notifyDataSetChanged()
                pagerAdapter?.items?.addAll(galleryImagesForList)
                pagerAdapter?.notifyDataSetChanged()
            } else
                pagerAdapter = GalleryPagerAdapter(
                    supportFragmentManager,
                    galleryImagesForList
                )
            // pagerAdapter is non-null here because one of the two branches above either kept it
            // or just assigned it. The empty-pager message shows only when no image is marked for
            // the gallery.
            if (pagerAdapter!!.items.size > 0) {
                noImageTv.visibility = View.GONE
            } else {
                noImageTv.visibility = View.VISIBLE
            }

            val animationName = gallerySetting.animationName
            val animationOptions = IntervalOptions.animationNames()
            // The stored animation name is matched against the option list, ignoring case. A name
            // that is not in the list gives -1, which becomes 0, so an unknown setting falls back
            // to one random transformer. A match at index 4 passes 4 straight through as the
            // transformer index.
            var position = animationOptions.indexOfFirst { it.equals(animationName, true) }
            if (position < 0) position = 0
            pageChangeListener?.let {
                autoScrollPager.removeOnPageChangeListener(it)
                pageChangeListener = null
            }
            // 0: one random transformer, 1: a new random transformer on every scroll state change
            when (position) {
                0 -> {
                    AppUtils.setPageTransformer(
                        context,
                        AppUtils.randomTransformerIndex(),
                        autoScrollPager
                    )
                }
                1 -> {
                    pageChangeListener = object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {
                            AppUtils.setPageTransformer(
                                context,
                                AppUtils.randomTransformerIndex(),
                                autoScrollPager
                            )
                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageSelected(position: Int) {

                        }
                    }
                    pageChangeListener?.let { autoScrollPager.addOnPageChangeListener(it) }
                }
                else -> {
                    AppUtils.setPageTransformer(context, position, autoScrollPager)
                }
            }

            // The pager cycles back to its first page and is slowed by factors of 10 for automatic
            // scrolls and 5 for swipes. Touching it stops the auto scroll.
            autoScrollPager.setCycle(true)
            autoScrollPager.startAutoScroll(0)
            autoScrollPager.setAutoScrollDurationFactor(10.0)
            autoScrollPager.setSwipeScrollDurationFactor(5.0)
            autoScrollPager.setStopScrollWhenTouch(true)
            // The setting is multiplied by 1000, so an animationDuration of 5 gives 5000.
            autoScrollPager.setInterval(gallerySetting.animationDuration * 1000)
            // The adapter is attached only after the pager is configured, and auto scroll is
            // started again once pages exist.
            autoScrollPager.adapter = pagerAdapter
            autoScrollPager.startAutoScroll()
            // Loads from the refresh gesture, from an activity result or from a delete create the
            // list adapter if needed. The first load from onCreate passes false because its caller
            // sets the adapter itself.
            if (showProgress) {
                if (galleryAdapter != null) {
                    galleryAdapter!!.notifyDataSetChanged()
                } else {
                    galleryAdapter = GalleryAdapter(
                        images,
                        this@ActivityMainGallery
                    )
                    recyclerViewGallary.adapter = galleryAdapter
                }
            }
            progressBar.visibility = View.GONE
            // Runs for every load, so a load started with showProgress false still refreshes an
            // adapter that already exists.
            if (galleryAdapter != null)
                galleryAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Needs setContentView and the context field to be set first, since the layout manager and the
     * click handlers use context.
     */
    private fun initViews() {
        addFilesButton = findViewById(R.id.addFilesBtn)
        settingButton = findViewById(R.id.settingBtn)
        fabMenu = findViewById(R.id.fab_menu)
        noImageTv = findViewById(R.id.noImageTv)
        recyclerViewGallary = findViewById(R.id.recyclerViewGallary)
        autoScrollPager = findViewById(R.id.autoScrollPager)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        noImageGallery = findViewById(R.id.noImageGallery)

        progressBar.visibility = View.GONE
        noImageGallery.visibility = View.GONE
        helpMenuFab = findViewById(R.id.helpMenuFab)
        swipeRefreshLayout = findViewById(R.id.swipeRefresh)
        helpMenuFab.setOnClickListener {
            onHelpClick(it)
        }


        setSupportActionBar(toolbar)

        recyclerViewGallary.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addFilesButton.setOnClickListener { onAddFilesClick(it) }
        settingButton.setOnClickListener { onSettingClick(it) }
        ratingButton = findViewById(R.id.ratingBtn)
        moreAppsButton = findViewById(R.id.moreApps)
        shareButton = findViewById(R.id.shareBtn)

        ratingButton.setOnClickListener { onRatingClick(it) }
        moreAppsButton.setOnClickListener { onMoreAppsClick(it) }
        shareButton.setOnClickListener { onShareClick(it) }
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
    }

    private fun onHelpClick(view: View) {
        val helpActivityIntent = Intent(context, ActivityHelp::class.java)
        startActivity(helpActivityIntent)
        AppUtils.applyEnterAnimation(context)
    }

    /**
     * Storage permission is checked or requested first. Only a grant opens the device image
     * picker, with request code 10, and onActivityResult reloads when that screen closes. A denial
     * does nothing.
     */
    private fun onAddFilesClick(view: View) {
        val permissionListener = object : StoragePermissions.PermissionListener {
            override fun onGranted() {
                val intentDevice = Intent(context, ActivityDeviceImages::class.java)
                startActivityForResult(intentDevice, 10)
                AppUtils.applyEnterAnimation(context)
            }

            override fun onDenied() {
            }
        }

        StoragePermissions.requestStoragePermission(context, permissionListener)

    }

    /**
     * Stops the wallpaper timer while the settings screen is open and marks fromSettings so
     * onPause leaves the timer stopped. Request code 12 makes onActivityResult re-read the
     * settings.
     */
    private fun onSettingClick(view: View) {
        fromSettings = true
        ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        val intentSettings = Intent(context, ActivitySetting::class.java)
        startActivityForResult(intentSettings, 12)
        AppUtils.applyEnterAnimation(context)
    }

    /**
     * Opens the store listing in whatever app handles a view intent for that web address.
     */
    private fun onRatingClick(view: View) {
        val intentRating =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://app-link.example/store"))
        startActivity(intentRating)
    }

    private fun onMoreAppsClick(view: View) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper")
            )
        )
    }

    /**
     * Sends a plain-text share made of the share message string followed by the store address.
     */
    private fun onShareClick(view: View) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.share_message) + "  https://app-link.example/store"
        )
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    /**
     * The swipe spinner is hidden at once because the load shows the screen's own progress bar
     * instead.
     */
    private fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        loadGalleryImages(true)
    }

    /**
     * Binds the shared images list to the rows. Each row lets the user toggle the three uses or
     * delete an image, and saves the change through GalleryDatabase. Every construction also
     * initialises the Mobile Ads SDK with the given context.
     */
    inner class GalleryAdapter(
        private val images: MutableList<GalleryImage>,
        private val context: Context
    ) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {

        init {
            MobileAds.initialize(context)

        }


        /**
         * Toggles the gallery flag. isSelected is cleared only when all three flags end up false,
         * and the row highlight follows isSelected. Example: an image with only the lock-screen
         * flag keeps its accent colour when its gallery flag is turned off. The save is followed
         * by a reload because the pager depends on this flag.
         */
        private fun onGalleryCheckClick(galleryImage: GalleryImage, holder: GalleryViewHolder) {
            if (galleryImage.isGallerySelected) {
                galleryImage.isGallerySelected = false
                if (!galleryImage.isGallerySelected && !galleryImage.isLockScreenSelected && !galleryImage.isWallpaperSelected) {
                    galleryImage.isSelected = false
                    // On newer APIs the colour is read with Context.getColor; on older ones it is
                    // read through Resources.getColor.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        holder.selectedLayout.setBackgroundColor(context.getColor(R.color.white))
                    else
                        holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.white))

                }

            } else {
                galleryImage.isGallerySelected = true
                galleryImage.isSelected = true
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    holder.selectedLayout.setBackgroundColor(context.getColor(R.color.colorAccent))
                else
                    holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
            }
            scope.launch {
                GalleryDatabase.updateImage(galleryImage, context)
                loadGalleryImages(false)
            }
        }

        /**
         * Same toggle rules as the gallery checkbox. The change is only saved, with no reload,
         * because the pager does not depend on this flag.
         */
        private fun onLockScreenCheckClick(galleryImage: GalleryImage, holder: GalleryViewHolder) {
            if (galleryImage.isLockScreenSelected) {
                galleryImage.isLockScreenSelected = false
                if (!galleryImage.isGallerySelected && !galleryImage.isLockScreenSelected && !galleryImage.isWallpaperSelected) {
                    galleryImage.isSelected = false
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        holder.selectedLayout.setBackgroundColor(context.getColor(R.color.white))
                    else
                        holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.white))
                }

            } else {
                galleryImage.isLockScreenSelected = true
                galleryImage.isSelected = true
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    holder.selectedLayout.setBackgroundColor(context.getColor(R.color.colorAccent))
                else
                    holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
            }

            scope.launch { GalleryDatabase.updateImage(galleryImage, context) }
        }

        /**
         * Same toggle rules again, for the wallpaper flag. The change is saved without a reload
         * because the pager ignores this flag.
         */
        private fun onWallpaperCheckClick(galleryImage: GalleryImage, holder: GalleryViewHolder) {
            if (galleryImage.isWallpaperSelected) {
                galleryImage.isWallpaperSelected = false
                if (!galleryImage.isGallerySelected && !galleryImage.isLockScreenSelected && !galleryImage.isWallpaperSelected) {
                    galleryImage.isSelected = false
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        holder.selectedLayout.setBackgroundColor(context.getColor(R.color.white))
                    else
                        holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.white))

                }

            } else {
                galleryImage.isWallpaperSelected = true
                galleryImage.isSelected = true
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    holder.selectedLayout.setBackgroundColor(context.getColor(R.color.colorAccent))
                else
                    holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
            }
            scope.launch { GalleryDatabase.updateImage(galleryImage, context) }
        }


        /**
         * Deletes the image from the database and from the shared list, then reloads with the
         * spinner, which rebuilds both the pager and the list from the database.
         */
        private fun onDeleteClick(galleryImage: GalleryImage) {
            scope.launch {
                GalleryDatabase.deleteImage(galleryImage, context)
                images.remove(galleryImage)
                pagerAdapter?.notifyDataSetChanged()
                loadGalleryImages(true)
                notifyDataSetChanged()
            }
        }

        /**
         * Rows whose layout contains an ad container get a banner ad when the network is
         * available; otherwise the container is hidden. The image part then binds images[pos], so
         * ad rows also take up an image position.
         */
        fun bind(holder: GalleryViewHolder, pos: Int) {

            if (holder.adContainer != null) {
                if (AppUtils.isNetworkAvailable(context)) {
                    val adView = AdView(context)
                    AppUtils.loadBannerAd(
                        context, windowManager.defaultDisplay,
                            context.getString(R.string.ad_unit_list_wallepop),
                            adView, holder.adContainer!!
                    )
                } else {
                    holder.adContainer?.visibility = View.GONE
                }
            }
            try {
                val image = images[pos]
                val imageFile = File("" + image.path)
                try {
                    // If the file no longer exists, the image is deleted from the database in the
                    // background. The row stays in the current list until the next load.
                    if (imageFile.exists()) {
                        AppUtils.loadImageFile(context, imageFile, holder.thumbnail)
                    } else {
                        scope.launch {
                            GalleryDatabase.deleteImage(image, context)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The highlight is restored from isSelected on every bind, so a recycled holder
                // does not keep the previous image's colour.
                if (image.isSelected) {
                    holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
                } else {
                    holder.selectedLayout.setBackgroundColor(context.resources.getColor(R.color.white))
                }

                holder.lockScreenCheckBox.isChecked = image.isLockScreenSelected
                holder.galleryCheckBox.isChecked = image.isGallerySelected
                holder.wallpaperCheckBox.isChecked = image.isWallpaperSelected
                // The listeners are set again on every bind, replacing the ones from the holder's
                // previous position, so each click acts on the image that is currently bound.
                holder.galleryCheckBox.setOnClickListener {
                    onGalleryCheckClick(image, holder)
                }

                holder.lockScreenCheckBox.setOnClickListener {
                    onLockScreenCheckClick(image, holder)
                }

                holder.wallpaperCheckBox.setOnClickListener {
                    onWallpaperCheckClick(image, holder)
                }

                holder.deleteButton.setOnClickListener {
                    onDeleteClick(image)
                }
            } catch (e: Exception) {
                AppLogger.logException(e)
            }


        }

        /**
         * View type 0 inflates the ad row layout and 1 inflates the normal image row.
         * getItemViewType only returns these two values.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
            var view : View?= null
            when (viewType) {
                0 -> {
                    val inflater = LayoutInflater.from(parent.context)
                    view = inflater.inflate(R.layout.item_row_ads, parent, false)
                }
                1 -> {
                    val inflater = LayoutInflater.from(parent.context)
                    view = inflater.inflate(R.layout.list_row_main_screen_gallery, parent, false)
                }
            }


            return GalleryViewHolder(view!!)
        }

        // The first row and every fourth row use the ad layout
        override fun getItemViewType(position: Int): Int {
            // Example: with ten images, positions 0, 4 and 8 get type 0 and the other positions
            // get type 1.
            return when {
                position % 4 == 0 || position == 0 -> {
                    0
                }
                else -> {
                    1
                }
            }
        }
        /**
         * The count equals the number of images. Ad rows add no extra positions; they take the
         * place of image positions.
         */
        override fun getItemCount(): Int {
            return images.size
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
        }

        override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
            bind(holder, position)
        }


        /**
         * adContainer is nullable because findViewById returns null in a layout that lacks
         * ad_view_container, and bind checks for that.
         */
        inner class GalleryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val adContainer : FrameLayout? = itemView.findViewById(R.id.ad_view_container)
            val thumbnail: ImageView = itemView.findViewById(R.id.galleryThumbIv)
            val deleteButton: TextAwesome = itemView.findViewById(R.id.deleteBtn)
            val selectedLayout: LinearLayout = itemView.findViewById(R.id.selecteLayout)
            val galleryCheckBox: AppCompatCheckBox = itemView.findViewById(R.id.gallaryChkbox)
            val lockScreenCheckBox: AppCompatCheckBox = itemView.findViewById(R.id.lockScreenChkbox)
            val wallpaperCheckBox: AppCompatCheckBox = itemView.findViewById(R.id.wallPaperChkbox)
        }

    }

    /**
     * Any result shows a loaded interstitial first, including the update flow's result code 1,
     * which matches no branch here. Codes 10 and 12 reload only if storage permission is still
     * held.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        interstitialAd?.show(this)
        AppLogger.debugWithClass("OnActivity Result called: $requestCode", ActivityMainGallery::class.java)
        when (requestCode) {
            10 -> {
                if (StoragePermissions.hasStoragePermission(context))
                    loadGalleryImages(true)
            }
            12 -> {
                // Settings are re-read because the settings screen may have changed them. onCreate
                // saves defaults when none exist, so a stored value is expected here.
                gallerySetting = preferenceDataBase.getGallerySetting()!!
                if (StoragePermissions.hasStoragePermission(context))
                    loadGalleryImages(true)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stops pending coroutines and auto scroll before the screen finishes, then plays the exit
     * transition.
     */
    override fun onBackPressed() {
        scope.cancel()
        autoScrollPager.stopAutoScroll()
        finish()
        AppUtils.applyExitAnimation(context)
        super.onBackPressed()

    }

    /**
     * The order matters: the static instance and context are set before anything reads them,
     * settings are loaded before initViews, and storage permission is requested last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInstance = this
        setContentView(R.layout.activity_main_gallery)
        context = this

        preferenceDataBase = PreferenceDataBase.getInstance(this)!!
        if (preferenceDataBase.getGallerySetting() == null) {
            gallerySetting = GallerySetting()
            preferenceDataBase.saveGallerySetting(gallerySetting)
        } else {
            gallerySetting = preferenceDataBase.getGallerySetting()!!
        }

        initViews()
        val permissionListener = object : StoragePermissions.PermissionListener {
            // loadGalleryImages only launches a coroutine here. Dispatchers.Main queues the body,
            // so the adapter created on the next lines is already in place when the load finishes
            // and notifies it.
            override fun onGranted() {
                loadGalleryImages(false)
                galleryAdapter = GalleryAdapter(
                    images,
                    this@ActivityMainGallery
                )
                recyclerViewGallary.adapter = galleryAdapter
                try {
                    AppUtils.scheduleWallpaperChange(context)
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
                ScreenOnOffWallPaperChangeService.startInBackground(context)
            }

            override fun onDenied() {
            }
        }
        StoragePermissions.requestStoragePermission(context, permissionListener)
        // If the launching intent carries a "web" extra that starts with "http", that address is
        // opened.
        val intent: Intent? = intent
        if (intent != null && intent.hasExtra("web")) {
            val url = intent.getStringExtra("web")
            if (url != null) {
                if (url.startsWith("http")) {
                    AppUtils.openUrl(context, url)
                }
            }
        }

        Thread {
            subscribeToTopic()
        }.start()


        mAppUpdateManager = AppUpdateManagerFactory.create(context)
    }


    /**
     * Clears the static instance and cancels outstanding coroutines before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        mInstance = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Leaving for any screen other than settings restarts the service's wallpaper timer if it is
     * running.
     */
    override fun onPause() {
        if (!fromSettings)
            ScreenOnOffWallPaperChangeService.restartTimerIfRunning()
        super.onPause()
    }

    /**
     * Clears fromSettings so a later pause restarts the timer again. The interstitial is loaded
     * only when the network is up and none is cached yet.
     */
    override fun onResume() {
        fromSettings = false
        super.onResume()
        if (AppUtils.isNetworkAvailable(context)) {
            MobileAds.initialize(context) { onMobileAdsInitialized(it) }
            val adRequest = AppUtils.buildAdRequest()
            if (interstitialAd == null) {
                InterstitialAd.load(
                    this,
                    context.getString(R.string.ad_unit_interstitaial_wallepop),
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            interstitialAd = ad
                            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        interstitialAd = null
                                    }

                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                        super.onAdFailedToShowFullScreenContent(adError)
                                        interstitialAd = null
                                    }

                                    override fun onAdShowedFullScreenContent() {}
                                    override fun onAdClicked() {}
                                    override fun onAdImpression() {}

                                }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            interstitialAd = null
                        }
                    })
            }
        }
        if (fabMenu.isExpanded) {
            fabMenu.collapse()
        }
        // Returning here finishes any open ActivityAfterUnlock, keeps the wallpaper service
        // started and stops its timer while this screen is visible.
        ActivityAfterUnlock.getInstance()?.finish()
        ScreenOnOffWallPaperChangeService.startInBackground(context)
        ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        if (mAppUpdateManager != null) {
            AppLogger.debug("App update manager not null")
            // Decides in order: a developer-triggered update already in progress resumes the
            // immediate flow; a downloaded update is installed; an available update starts the
            // immediate flow if that type is allowed. A flexible-only update is just logged.
            val appUpdateInfoTask = mAppUpdateManager!!.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                AppLogger.debug("APP UPDATE :App update manager success")
                if (appUpdateInfo != null) {
                    AppLogger.debug("APP UPDATE :App update Inf0->${Gson().toJson(appUpdateInfo)}")
                    when {
                        appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                            AppLogger.debug("APP UPDATE :DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS")
                            startUpdateFlow(appUpdateInfo, 1)
                        }
                        appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED -> {
                            AppLogger.debug("APP UPDATE :DOWNLOADED")
                            mAppUpdateManager?.completeUpdate()
                        }
                        appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE -> {
                            AppLogger.debug("APP UPDATE :UPDATE_AVAILABLE")
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                AppLogger.debug("APP UPDATE :IMMEDIATE")
                                startUpdateFlow(appUpdateInfo, 1)
                            } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                AppLogger.debug("APP UPDATE :Flexible")
                            }
                        }
                        else -> AppLogger.debug("APP UPDATE :NOT Available")
                    }
                } else {
                    AppLogger.debug("APP UPDATE :App update Info null")
                }
            }

        } else {
            AppLogger.debug("App update manager is null")
            // The manager is created here, and the update check waits for the next onResume.
            mAppUpdateManager = AppUpdateManagerFactory.create(context)
        }
    }

    /**
     * Always asks for the IMMEDIATE update type, whatever the caller checked. The request code
     * comes back through onActivityResult, and any exception from starting the flow is logged.
     */
    public fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, requestCode: Int) {
        try {
            if (mAppUpdateManager != null) {
                mAppUpdateManager!!.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    requestCode
                )
                AppLogger.debug("APP UPDATE: APP UPDATE STARTED")
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

}
