/*
 * Lets the user pick device photos for the wallpaper-changing service, showing every jpg, jpeg or
 * png file found in folders that MediaStore reports as holding images, in a three-column grid.
 * Once storage permission is granted, reloadGalleryImages loads stored selections from
 * GalleryDatabase, scans the device with queryDevicePhotoPaths, marks images whose path and
 * last-modified time match a stored row, and installs an ImageAdapter. Taps in the adapter move
 * images between selectedImages and deselectedStoredImages, and Done runs saveSelection to delete
 * unselected stored rows and insert new ones. Done, Clear and reload first call resetScope, which
 * cancels running coroutines and builds a fresh scope.
 */
package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.GalleryDatabase
import app.utils.AppLogger
import app.utils.AppUtils
import app.utils.StoragePermissions
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loading.LoadingView
import model.GalleryImage

class ActivityDeviceImages : AppCompatActivity() {

    /**
     * The activity itself; getActivityContext returns it, and the dialog, database and service
     * calls all use it.
     */
    private val context: Context = this@ActivityDeviceImages
    private lateinit var toolbar: Toolbar
    private lateinit var phoneImageRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var selectedImageCountTv: TextView
    private lateinit var doneButton: Button
    private lateinit var clearButton: Button
    /**
     * Every image found on the device, rebuilt on each reload and sorted newest first; the adapter
     * is built over this same list object.
     */
    private val galleryImages: MutableList<GalleryImage> = mutableListOf()
    /**
     * Rows read from GalleryDatabase at the start of each reload and matched against
     * galleryImages.
     */
    private val storedImages: MutableList<GalleryImage> = mutableListOf()
    private var imageAdapter: ImageAdapter? = null
    /**
     * Images currently marked; entries whose id is still 0 were never stored, and saveSelection
     * inserts only those. Its size is shown in selectedImageCountTv.
     */
    private val selectedImages: MutableList<GalleryImage> = mutableListOf()
    /**
     * Stored images (nonzero id) that the user unmarked; saveSelection deletes their rows.
     */
    private val deselectedStoredImages: MutableList<GalleryImage> = mutableListOf()
    private lateinit var loadingView: LoadingView
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings; resetScope replaces
     * both the job and the scope.
     */
    private var job = SupervisorJob()
    private var scope = CoroutineScope(Dispatchers.Main + job + InitErrorHandler())

    /**
     * Logs any uncaught exception from coroutines launched in the first scope instead of letting
     * it reach the thread; LoadErrorHandler and ResetErrorHandler do the same for scopes built by
     * resetScope.
     */
    private class InitErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    private class LoadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    private class ResetErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logException(exception)
        }
    }

    /**
     * Runs on IO. It reads the DATA path of every image row, keeps only each row's parent folder,
     * then lists every file in each folder, so images in those folders are returned even when they
     * have no row of their own. Example: rows /sdcard/DCIM/a.jpg and /sdcard/DCIM/b.jpg give the
     * one folder /sdcard/DCIM, and a c.png there is returned too.
     */
    private suspend fun queryDevicePhotoPaths(): List<String> {
        return withContext(Dispatchers.IO) {
            // Q and later query the VOLUME_EXTERNAL image collection; older versions use
            // EXTERNAL_CONTENT_URI.
            val uri: Uri? = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                android.provider.MediaStore.Images.Media
                        .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL)
            else
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val photoPaths = mutableListOf<String>()
            val directoryPaths = mutableSetOf<String>()
            var directoryList = mutableListOf<String>()
            // A null cursor leaves directoryPaths empty, so the method returns an empty list.
            val cursor = uri?.let {
                context.contentResolver.query(
                        it, projection,
                        null, null,
                        null
                )
            }
            AppLogger.debug("uri :$uri")
            cursor?.use {
                if (it.moveToFirst()) {
                    do {
                        // A row without a path names no folder.
                        var directory = "" + (it.getString(0) ?: continue)
                        AppLogger.debug("DIR :$directory")
                        // Cuts at the last slash, so "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM";
                        // the set keeps each folder once however many images it holds.
                        directory = directory.substring(0, directory.lastIndexOf("/"))
                        try {
                            directoryPaths.add(directory)
                        } catch (ex: Exception) {
                            AppLogger.logException(ex)
                        }

                    } while (it.moveToNext())
                    // Copies the set in its iteration order so the index loop below can address
                    // folders; both hold the same number of entries.
                    directoryList = mutableListOf()
                    directoryList.addAll(directoryPaths.toList())
                }
            }
            for (folderIndex in 0 until directoryPaths.size) {
                val folder = File(directoryList[folderIndex])
                // listFiles gives null for a path that is not a readable directory, and that
                // folder is skipped.
                val files = folder.listFiles()
                if (files != null) {
                    for (file in files) {
                        AppLogger.debug("PATH :" + file)
                        try {
                            val fileName: String = file.name
                            // Only these six exact endings match, so a mixed-case name such as
                            // "x.Jpg" is left out.
                            if (fileName.endsWith(".jpg") ||
                                    fileName.endsWith(".JPG") ||
                                    fileName.endsWith(".jpeg") ||
                                    fileName.endsWith(".JPEG") ||
                                    fileName.endsWith(".png") ||
                                    fileName.endsWith(".PNG")) {
                                val path = file.absolutePath
                                if (file.exists()) {
                                    photoPaths.add(path)
                                }
                            }
                        } catch (ex: Exception) {
                            AppLogger.logException(ex)
                        }

                    }

                }
            }

            return@withContext photoPaths
        }
    }

    /**
     * Must run after setContentView and after loadingView is created, because the click handlers
     * use loadingView.
     */
    private fun bindViews() {
        this.phoneImageRecyclerView = findViewById(R.id.phoneImageRecyclerView)
        this.progressBar = findViewById(R.id.progressBar)
        this.toolbar = findViewById(R.id.toolbar)
        this.selectedImageCountTv = findViewById(R.id.selectedImageCountTv)
        this.doneButton = findViewById(R.id.doneBtn)
        this.clearButton = findViewById(R.id.clearBtn)
        setSupportActionBar(this.toolbar)
        // Done cancels pending work, then on the main thread waits for saveSelection (which
        // switches to IO), sets result code 10 and leaves through onBackPressed, which restarts
        // the service.
        this.doneButton.setOnClickListener { view: View? ->
            resetScope()
            scope.launch {
                //Main
                if (loadingView.isShowing)
                    loadingView.hide()
                loadingView.show()
                saveSelection()
                loadingView.hide()
                setResult(10)
                AppUtils.showToast(getActivityContext(), "Lock and Unlock phone for result")
                onBackPressed()
            }
        }
        this.clearButton.setOnClickListener { view: View ->

            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setMessage("Do you want to clear all selected images ?")
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setPositiveButton("Yes") { dialog, id ->
                //Main
                run {
                    // The wallpaper timer is stopped only when the service instance exists.
                    if (ScreenOnOffWallPaperChangeService.getInstance() != null)
                        ScreenOnOffWallPaperChangeService.getInstance()
                                ?.stopWallpaperTimer()
                    resetScope()
                    scope.launch {
                        if (loadingView.isShowing)
                            loadingView.hide()
                        loadingView.show()
                        GalleryDatabase.clearAll(getActivityContext())
                        // Both lists are emptied so a later Done neither keeps nor re-inserts
                        // images from before the wipe.
                        storedImages.clear()
                        selectedImages.clear()
                        loadingView.hide()
                        // Rebuilds the grid from the now-empty database, so every tile shows
                        // unmarked. It must stay the last step, since it cancels the scope this
                        // coroutine runs in.
                        reloadGalleryImages()
                    }
                }
            }
            alertDialogBuilder.setNegativeButton("No") { dialog, id ->
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel()
            }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
        this.phoneImageRecyclerView
                .setLayoutManager(GridLayoutManager(this@ActivityDeviceImages.context, 3))
    }

    /**
     * A cancelled scope cannot start new work, so a new job and scope replace it. If cancel
     * throws, the error is logged and a fresh scope is still built, with ResetErrorHandler.
     */
    private fun resetScope() {
        try {
            this.scope.cancel()
            this.job = SupervisorJob()
            this.scope = CoroutineScope(Dispatchers.Main + job + LoadErrorHandler())
        } catch (ex: Exception) {
            AppLogger.logException(ex)
            this.job = SupervisorJob()
            this.scope = CoroutineScope(Dispatchers.Main + job + ResetErrorHandler())
        }

    }

    /**
     * The list is built on IO, and a new adapter is installed on the main thread only after
     * matching and sorting are done.
     */
    private fun reloadGalleryImages() {
        resetScope()
        loadingView.show()
        scope.launch(Dispatchers.IO) {
            //BG
            storedImages.clear()
            storedImages.addAll(GalleryDatabase.loadAll(getActivityContext()))
            var imagePathList: List<String> = queryDevicePhotoPaths()
            // Clears the shared list on the main thread and tells the current adapter, which holds
            // this same list, that it is now empty.
            withContext(Dispatchers.Main) {
                this@ActivityDeviceImages.galleryImages.clear()
                this@ActivityDeviceImages.imageAdapter?.notifyDataSetChanged()
            }
            for (imagePath: String in imagePathList) {
                var galleryImage = GalleryImage()
                // Path and last-modified time are kept as text; lastModified stays at its default
                // when the file no longer exists.
                galleryImage.path = "" + imagePath
                val imageFile = File("" + imagePath)
                if (imageFile.exists()) {
                    galleryImage.lastModified = ("" + imageFile.lastModified())
                }
                this@ActivityDeviceImages.galleryImages.add(galleryImage)
            }
            // A stored row matches an image with the same path (ignoring case) and the same
            // lastModified text. The image is marked and given the row id so saveSelection won't
            // insert it again. The same path with a different time means the file changed, and the
            // row is deleted. Example: stored /a.jpg at 1000, device /a.jpg now at 2000: row
            // deleted, tile unmarked.
            for (storedImage: GalleryImage in storedImages) {
                val dbPath = "" + storedImage.path
                val dbLastModified = "" + storedImage.lastModified
                for (image: GalleryImage in this@ActivityDeviceImages.galleryImages) {
                    if (dbPath.equals(image.path, true)) {
                        if (dbLastModified.equals(image.lastModified, true)) {
                            image.isSelected = true
                            image.id = storedImage.id
                            this@ActivityDeviceImages.selectedImages.add(image)
                            break
                        } else {
                            GalleryDatabase.deleteImage(storedImage, getActivityContext())
                        }
                    }
                }
            }
            // Newest first: times 2000 and 1000 sort as 2000, 1000, because a larger second time
            // returns +1.
            this@ActivityDeviceImages.galleryImages.sortWith(Comparator { first: GalleryImage, second: GalleryImage ->
                val firstTime = first.lastModified.toLong()
                val secondTime = second.lastModified.toLong()
                if (secondTime > firstTime)
                    return@Comparator +1
                if (firstTime > secondTime)
                    return@Comparator -1
                0
            })
            // Runs as a child on the main thread to touch views; the progress bar is hidden for
            // good once the first load completes.
            launch(Dispatchers.Main) {
                //Update UI
                this@ActivityDeviceImages.progressBar.visibility = View.GONE
                this@ActivityDeviceImages.loadingView.hide()
                this@ActivityDeviceImages.imageAdapter = ImageAdapter(this@ActivityDeviceImages.galleryImages, getActivityContext())
                this@ActivityDeviceImages.phoneImageRecyclerView.setAdapter(this@ActivityDeviceImages.imageAdapter)
            }
        }
    }

    /**
     * Runs on IO: it deletes every deselected stored row, then inserts selected images whose id is
     * 0. It returns insertAll's result, or false when nothing new was selected, even if rows were
     * deleted; Done ignores the value.
     */
    private suspend fun saveSelection(): Boolean {
        return withContext(Dispatchers.IO) {
            //BG
            for (selImg: GalleryImage in deselectedStoredImages) {
                GalleryDatabase.deleteImage(selImg, getActivityContext())
            }
            val newImgList = mutableListOf<GalleryImage>()
            for (selImg: GalleryImage in selectedImages) {
                if (selImg.id == 0L) {
                    newImgList.add(selImg)
                }
            }
            if (newImgList.size > 0) {
                AppUtils.showToast(getActivityContext(),
                        getString(R.string.lock_unlock))
                return@withContext GalleryDatabase.insertAll(newImgList, getActivityContext())
            } else
                return@withContext false
        }
    }

    fun getActivityContext() = context

    inner class ImageAdapter(private val imageList: List<GalleryImage>, private val context: Context) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

        /**
         * Paints the tile accent with a check icon when marked and white otherwise, refreshes the
         * count, and attaches a listener bound to this position's image; rebinding replaces it.
         */
        fun bindImageItem(holder: ImageViewHolder, position: Int) {
            val galleryImage: GalleryImage = imageList.get(position)
            val imageFile: File = File("" + galleryImage.path)
            this@ActivityDeviceImages.selectedImageCountTv.text = ("" + this@ActivityDeviceImages.selectedImages.size)
            if (galleryImage.isSelected) {
                val color: Int
                // Level 24 and above use Context.getColor; lower levels use Resources.getColor.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    color = this@ImageAdapter.context.getColor(R.color.colorAccent)
                else
                    color = this@ImageAdapter.context.getResources().getColor(R.color.colorAccent)
                holder.backgroundLayout.setBackgroundColor(color)
                holder.selectedIcon.setVisibility(View.VISIBLE)
            } else {
                val color: Int
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    color = this@ImageAdapter.context.getColor(R.color.white)
                else
                    color = this@ImageAdapter.context.getResources().getColor(R.color.white)
                holder.backgroundLayout.setBackgroundColor(color)
                holder.selectedIcon.setVisibility(View.GONE)
            }
            holder.rowView.setOnClickListener { view: View ->
                if (galleryImage.isSelected) {
                    galleryImage.isSelected = false
                    if (galleryImage.id != 0L && !this@ActivityDeviceImages.deselectedStoredImages.contains(galleryImage)) {
                        this@ActivityDeviceImages.deselectedStoredImages.add(galleryImage)
                    }
                    if (this@ActivityDeviceImages.selectedImages.contains(galleryImage)) {
                        this@ActivityDeviceImages.selectedImages.remove(galleryImage)
                    }
                } else {
                    if (galleryImage.id != 0L && this@ActivityDeviceImages.deselectedStoredImages.contains(galleryImage)) {
                        this@ActivityDeviceImages.deselectedStoredImages.remove(galleryImage)
                    }
                    galleryImage.isSelected = true
                    this@ActivityDeviceImages.selectedImages.add(galleryImage)
                }
                // Repaints this tile directly instead of notifying the adapter, so only the tapped
                // row changes.
                if (galleryImage.isSelected) {
                    val color: Int
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        color = this@ImageAdapter.context.getColor(R.color.colorAccent)
                    else
                        color = this@ImageAdapter.context.getResources().getColor(R.color.colorAccent)
                    holder.backgroundLayout.setBackgroundColor(color)
                    holder.selectedIcon.setVisibility(View.VISIBLE)
                } else {
                    val color: Int
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        color = this@ImageAdapter.context.getColor(R.color.white)
                    else
                        color = this@ImageAdapter.context.getResources().getColor(R.color.white)
                    holder.backgroundLayout.setBackgroundColor(color)
                    holder.selectedIcon.setVisibility(View.GONE)
                }
                this@ActivityDeviceImages.selectedImageCountTv.text = ("" + this@ActivityDeviceImages.selectedImages.size)
            }
            AppUtils.loadImageFile(context, imageFile, holder.thumbImage)
        }

        override fun getItemCount() = imageList.size

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            bindImageItem(holder, position)
        }

        /**
         * Rows come from list_row_device_images_selection; viewType is not used.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder = ImageViewHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_row_device_images_selection, parent, false))

        /**
         * Looks up the row's thumbnail, check icon and background once per holder, so binding does
         * no view searches.
         */
        inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val rowView: View = view
            val thumbImage: ImageView = itemView.findViewById(R.id.galleryThumbIv)
            val selectedIcon: ImageView = itemView.findViewById(R.id.ic_selectedIv)
            val backgroundLayout: RelativeLayout = itemView.findViewById(R.id.imageBackgroundLayout)
        }
    }

    /**
     * Done also ends here. The service is started and its timer stopped before finish, and the
     * exit animation is applied before super runs.
     */
    override fun onBackPressed() {
        ScreenOnOffWallPaperChangeService.startInBackground(getActivityContext())
        if (ScreenOnOffWallPaperChangeService.getInstance() != null)
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        finish()
        AppUtils.applyExitAnimation(getActivityContext())
        super.onBackPressed()
    }

    /**
     * The layout and loadingView must exist before bindViews. Images are loaded only after
     * permission is granted; on denial nothing happens and the grid stays empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_device_images)
        loadingView = LoadingView.create(this@ActivityDeviceImages, false)
        bindViews()
        StoragePermissions.requestStoragePermission(getActivityContext(), object : StoragePermissions.PermissionListener {

            override fun onGranted() {
                reloadGalleryImages()
                try {
                    // A failure to clear the cache is logged and does not stop the service from
                    // starting.
                    AppUtils.clearCache(getActivityContext())
                } catch (ex: Exception) {
                    AppLogger.logException(ex)
                }
                ScreenOnOffWallPaperChangeService.startInBackground(getActivityContext())
            }

            override fun onDenied() {
            }
        })
    }

    /**
     * Stops the wallpaper timer while this screen is visible; leaving through onBackPressed starts
     * the service again.
     */
    override fun onResume() {
        if (ScreenOnOffWallPaperChangeService.getInstance() != null)
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        super.onResume()
    }
}
