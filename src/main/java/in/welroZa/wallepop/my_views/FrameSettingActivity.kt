/*
 * Shows two horizontal lists: a strip of available frames and the user's gallery images, where
 * each image row holds its own vertical list of the same frames. Frames are read from FrameCatalog
 * when the views are set up, but images are loaded from GalleryDatabase only after storage
 * permission is granted, and every image gets the same frame list attached. Picking a frame in the
 * top strip, once confirmed in a dialog, writes that frame's url onto every image and saves each
 * one. Picking a frame inside an image row changes only that image and its preview. All database
 * work runs in a Main-dispatched coroutine scope, which each load replaces.
 */
package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.GalleryDatabase
import models.FrameCatalog
import model.GalleryImage
import app.utils.AppLogger
import app.utils.AppUtils
import app.utils.StoragePermissions
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class FrameSettingActivity : AppCompatActivity() {

    private lateinit var mRecyclerViewFrames: RecyclerView
    private lateinit var mFrameSettingRecyclerView: RecyclerView
    private var frameAdapter: FrameAdapter? = null
    private var imageAdapter: FrameAdapter? = null
    private var adView: AdView? = null
    private var adContainer: FrameLayout? = null
    /**
     * Backing list of imageAdapter, which keeps this same list object, so loadFrames refills it in
     * place and only has to notify the adapter.
     */
    val selectedImages = mutableListOf<GalleryImage>()
    private val frameList = mutableListOf<FrameCatalog>()
    private val appContext: Context = this
    private var jobContext = Job()
    /**
     * CoroutineExceptionHandler here is the companion Key, so the handler fills the
     * exception-handler slot and uncaught failures in launched coroutines are logged instead of
     * reaching the default handler.
     */
    private var scope = CoroutineScope(Dispatchers.Main + jobContext + InitErrorHandler(CoroutineExceptionHandler))

    private fun loadFrames() {

        // Cancelling the old scope also cancels any pending frame saves that click handlers
        // launched on it.
        resetScope()

        scope.launch {


            selectedImages.clear()

            selectedImages.addAll(GalleryDatabase.loadAll(appContext))

            // Frame entries are GalleryImage objects with only imageUrl set, built the same way as
            // in initViews.
            val imageDataFrame = mutableListOf<GalleryImage>()

            for (frame in frameList) {

                val galleryImage = GalleryImage()

                galleryImage.imageUrl = frame.url

                imageDataFrame.add(galleryImage)

            }

            // Every image gets the same list instance, so all nested row adapters share one set of
            // frame items.
            for (image in selectedImages) {

                image.frames = imageDataFrame

            }


            // imageAdapter is assigned before the permission request, so it is set by the time
            // onGranted can reach loadFrames.
            imageAdapter!!.notifyDataSetChanged()
        }
    }

    private fun initViews(){

        mRecyclerViewFrames = findViewById(R.id.recyclerViewFrames)
        mFrameSettingRecyclerView = findViewById(R.id.frameSettingImageRv)
        adContainer = findViewById<View>(R.id.ad_view_container) as FrameLayout


        // The catalog is read once per activity, and frameList is only appended to here.
        val framesLocalCatalog = FrameCatalog(appContext)

        frameList.addAll(framesLocalCatalog.frames)

        val imageDataFrame = mutableListOf<GalleryImage>()

        for (frame in frameList) {

            val galleryImage = GalleryImage()

            galleryImage.imageUrl = frame.url

            imageDataFrame.add(galleryImage)

        }



        val frameLayoutManager = LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false)

        val imageLayoutManager = LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false)

        mRecyclerViewFrames.layoutManager = frameLayoutManager
        mFrameSettingRecyclerView.layoutManager = imageLayoutManager

        // selectionMode false makes this the top strip, whose rows open the apply-to-all dialog
        // when clicked.
        frameAdapter = FrameAdapter(imageDataFrame, appContext,false)
        mRecyclerViewFrames.adapter = frameAdapter

        // selectionMode true without smallSize uses the joint image layout; clicks on these rows
        // match neither branch of the click listener, so they do nothing.
        imageAdapter = FrameAdapter(selectedImages,appContext,true)
        mFrameSettingRecyclerView.adapter = imageAdapter


        // Images and their frames load only on grant; on denial the screen closes with the exit
        // animation.
        StoragePermissions.requestStoragePermission(appContext, object : StoragePermissions.PermissionListener{
            override fun onGranted() {
                loadFrames()
            }

            override fun onDenied() {
                finish()
                AppUtils.applyExitAnimation(appContext)
            }
        })


        // [  AD section goes here ]

        if (AppUtils.isNetworkAvailable(appContext)) {

            MobileAds.initialize(appContext) { }

            adView = AdView(appContext)

            // adView was assigned on the line above and adContainer was set from the layout, so
            // both non-null assertions hold in this branch.
            AppUtils.loadBannerAd(appContext, windowManager.defaultDisplay,appContext.getString(R.string.ad_unit_banner_wallepop),adView!!,adContainer!!)

        }
        else{

            adView?.visibility = View.GONE

        }



    }

    /**
     * Swaps in a fresh Job and scope so later launches aren't rejected by the cancelled one; if
     * cancelling throws, the failure is logged and a scope with RetryErrorHandler is built
     * instead.
     */
    private fun resetScope(){
        try {
            scope.cancel()
            jobContext = Job()
            scope = CoroutineScope(Dispatchers.Main + jobContext + ReloadErrorHandler(
                CoroutineExceptionHandler
            ))
        }
        catch (e : Exception){
            AppLogger.logException(e)
            jobContext = Job()
            scope = CoroutineScope(Dispatchers.Main + jobContext + RetryErrorHandler(
                CoroutineExceptionHandler
            ))
        }
    }

    override fun onBackPressed() {

        // The activity finishes and gets its exit animation before the default back handling runs.
        finish()
        AppUtils.applyExitAnimation(appContext)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame_setting)
        initViews()
    }

    override fun onPause() {

        // Restarts the wallpaper service's timer when this screen leaves the foreground, pairing
        // with the stop in onResume.
        ScreenOnOffWallPaperChangeService.restartTimerIfRunning()

        super.onPause()
    }

    override fun onResume() {
        // Stops the service's wallpaper timer while this screen is visible.
        if (ScreenOnOffWallPaperChangeService.getInstance() != null) {
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        }
        super.onResume()
    }

    /**
     * Serves three roles, chosen by selectionMode and smallSize: the top frame strip, the image
     * list, and the nested per-image frame list built by the secondary constructor. Being inner,
     * it reaches the activity's scope, selectedImages and imageAdapter.
     */
    inner class FrameAdapter(
        itemList: List<GalleryImage>,
        private val context: Context,
        private var selectionMode: Boolean
    ) :
        RecyclerView.Adapter<FrameAdapter.FrameViewHolder>() {
        private val items: List<GalleryImage> = itemList
        private var smallSize = false
        private var selectedImage: GalleryImage? = null
        private var previewView: ImageView? = null

        /**
         * selectedImage is the image row that owns this nested list, and previewView is that row's
         * frame ImageView, which gets updated on a pick.
         */
        constructor(context: Context, frameImageList: List<GalleryImage>, galleryImage: GalleryImage, previewView : ImageView?) : this(frameImageList,context,true) {
            this.selectedImage = galleryImage
            this.previewView = previewView
            smallSize = true
        }


        inner class FrameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val selectedImageView: ImageView = view.findViewById(R.id.selectedImageView)
            val frameImageView: ImageView = view.findViewById(R.id.frameImageView)
            val framesRecyclerView: RecyclerView? = view.findViewById<View>(R.id.recyclerViewFramesTop) as RecyclerView
            val selectedArrow: TextAwesome? = view.findViewById<View>(R.id.selectedArrow) as TextAwesome
        }

        /**
         * Top strip uses list_row_frame, nested lists use the small layout, and the image list
         * uses the joint layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameViewHolder {
            val view : View

            if(!selectionMode){
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_frame, parent, false)
            }
            else {
                view = if(smallSize) {
                    LayoutInflater.from(parent.context).inflate(R.layout.list_row_frame_smal_size, parent, false)
                } else {
                    LayoutInflater.from(parent.context).inflate(R.layout.list_row_images_frame_joint, parent, false)
                }
            }
            return FrameViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: FrameViewHolder, position: Int) {
            val item = items[position]

            // The string template turns a null path into the text "null".
            val resolvedFile = File("${item.path}")

            AppUtils.loadImageFile(context,resolvedFile,holder.selectedImageView)

            // Draws the frame overlay for this row from imageUrl.
            AppUtils.loadImageResource(holder.frameImageView, item.imageUrl, context)

            val framesRecyclerView = holder.framesRecyclerView

            // Each bind builds a new nested adapter for this row's frames, with the row's item as
            // owner and its frameImageView as preview.
            if(framesRecyclerView != null){

                val adapter = FrameAdapter(context,item.frames ,item,holder.frameImageView)
                val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                framesRecyclerView.layoutManager = layoutManager
                framesRecyclerView.adapter = adapter

            }

            // The arrow marks the frame whose url equals the owning image's current frame; an
            // empty url never matches, and outside nested lists selectedImage is null, so the
            // arrow is hidden.
            if(this.selectedImage != null && this.selectedImage!!.imageUrl != "" && this.selectedImage!!.imageUrl == item.imageUrl){
                holder.selectedArrow!!.visibility = View.VISIBLE
            }
            else{
                holder.selectedArrow?.visibility = View.GONE
            }

            holder.itemView.setOnClickListener {

                // Nested-list pick: shows the frame on the parent preview at once, stores the url
                // on the owning image and saves it.
                if(this.smallSize && this.selectedImage != null){
                    // when frames adapter assigned to main images click

                    AppUtils.loadImageResource(previewView, item.imageUrl, context)

                    val image = this.selectedImage!!
                    image.imageUrl = item.imageUrl

                    // Runs on the activity scope, so a resetScope before it runs drops the save;
                    // notifyDataSetChanged here refreshes only this nested list, moving the arrow.
                    scope.launch {
                        GalleryDatabase.updateImage(image, context)
                        notifyDataSetChanged()
                    }

                }
                else if(!selectionMode){

                    // it's not frames adapter children

                    AlertDialog.Builder(context)
                        .setTitle("Add this Frame to all Images")
                        .setMessage("Are you sure you want apply this frame to all Images?")
                        .setPositiveButton(android.R.string.yes) { _, _ ->

                            scope.launch {

                                // Every loaded image takes the chosen frame url and is saved one
                                // by one; refreshing imageAdapter then rebinds each row and
                                // rebuilds its nested list.
                                for (image in selectedImages) {

                                    image.imageUrl = item.imageUrl

                                    GalleryDatabase.updateImage(image, context)
                                }

                                imageAdapter!!.notifyDataSetChanged()
                            }

                        }
                        .setNegativeButton(android.R.string.no) { dialog, _ ->
                            dialog.cancel()
                        }
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
                }
            }
        }

    }

    /**
     * All three handler classes only log the exception; they differ in type alone, which tells the
     * construction scope, a reload or a failed reset apart.
     */
    class ReloadErrorHandler(key: CoroutineContext.Key<*>):
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler{
        override fun handleException(context: CoroutineContext, exception: Throwable) {

            AppLogger.logException(exception)
        }

    }

    class RetryErrorHandler(key: CoroutineContext.Key<*>):
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler{
        override fun handleException(context: CoroutineContext, exception: Throwable) {

            AppLogger.logException(exception)
        }
    }

    class InitErrorHandler(key: CoroutineContext.Key<*>):
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler{
        override fun handleException(context: CoroutineContext, exception: Throwable) {

            AppLogger.logException(exception)
        }
    }


}
