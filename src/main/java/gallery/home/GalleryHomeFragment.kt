/*
 * Shows one gallery image in a fragment: its local file goes through Glide into the main view and
 * its URL into a frame view. When the host is ActivityAfterUnlock, a 400x400 bitmap of the same
 * file is blurred into the fragment's blurry view and the activity background, and it tints the
 * status and navigation bars. The bar color is the image's stored color, or, when that is 0,
 * Palette's vibrant swatch, which is then written back to the matching adapter item. onCreateView
 * must run first, because it sets the context, window and setting that the later callbacks read.
 */
package gallery.home

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import app.gallery.PreferenceDataBase
import app.utils.AppLogger
import app.utils.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import model.GalleryImage
import model.GallerySetting
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.my_views.ActivityAfterUnlock
import java.io.File
import jp.wasabeef.blurry.Blurry

class GalleryHomeFragment : Fragment() {
    /**
     * Cached so that repeat onCreateView calls on the same instance return this view without
     * inflating or loading again.
     */
    private var rootView: View? = null
    private var galleryImageView: ImageView? = null
    private var blurryImageView: ImageView? = null
    private var frameImageView: ImageView? = null
    private var galleryItem: GalleryImage? = null
    private var wallpaperManager: WallpaperManager? = null
    /**
     * Set only in onCreateView, so applyBlurredBitmap and onPaletteReady would throw if they ran
     * before it.
     */
    private lateinit var fragmentContext: Context
    private var window: Window? = null
    lateinit var gallerySetting: GallerySetting

    /**
     * Blurs the bitmap twice: at radius 20 with sampling 3 into blurryImageView, and, for
     * ActivityAfterUnlock hosts, at radius 10 with the setting's blur scale into the activity
     * background. A null bitmap does nothing, and any exception, including a failed non-null
     * assertion, is logged instead of thrown.
     */
    private fun applyBlurredBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        try {
            Blurry.with(fragmentContext)
                .radius(20)
                .sampling(3)
                .from(bitmap)
                .into(blurryImageView)
            if (fragmentContext is ActivityAfterUnlock) {
                val activity = fragmentContext as ActivityAfterUnlock
                Blurry.with(activity).radius(10).sampling(gallerySetting.getBlurScale()).from(bitmap)
                    .into(activity.backgroundImage)
            }
            // A stored color of 0 means none is known yet, so Palette runs asynchronously and
            // hands its result to onPaletteReady.
            if (galleryItem?.color == 0) {
                // No stored color yet: extract one from the bitmap
                Palette.from(bitmap).generate { palette ->
                    onPaletteReady(this@GalleryHomeFragment, palette!!)
                }
            } else {
                // window is set only for ActivityAfterUnlock hosts; with other hosts this
                // assertion throws and the catch below logs it.
                window!!.navigationBarColor = galleryItem?.color!!
                window!!.statusBarColor = galleryItem?.color!!
                AppLogger.debugWithClass(
                    "Color Found " + galleryItem?.id + " " + galleryItem?.color,
                    GalleryHomeFragment::class.java
                )
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_gallery_home_page_layout, container, false)
            fragmentContext = rootView!!.context
            // Both assertions need the preference store and its gallery setting to exist;
            // otherwise inflation fails here.
            val preferenceDataBase = PreferenceDataBase.getInstance(fragmentContext)!!
            gallerySetting = preferenceDataBase.gallerySetting!!

            if (fragmentContext is ActivityAfterUnlock) {
                window = (fragmentContext as ActivityAfterUnlock).window
            }
            wallpaperManager = WallpaperManager.getInstance(fragmentContext)
            galleryImageView = rootView!!.findViewById<View>(R.id.gallary_faragment_image) as ImageView
            blurryImageView = rootView!!.findViewById<View>(R.id.blurryImageView) as ImageView
            frameImageView = rootView!!.findViewById<View>(R.id.frameImageView) as ImageView
            val bundle = arguments
            // The image arrives as a Parcelable under "galleryImage"; without it the view stays as
            // inflated and nothing loads.
            if (bundle != null && bundle.containsKey("galleryImage")) {
                galleryItem = bundle.getParcelable("galleryImage")
            }
            if (galleryItem != null) {
                galleryImageView?.visibility = View.VISIBLE
                AppUtils.loadImageResource(frameImageView, galleryItem?.imageUrl, fragmentContext)
                // Concatenating with "" turns a null path into the text "null", so exists() is
                // false and the Glide load below is skipped.
                val imageFile = File("" + galleryItem?.path)
                try {
                    if (imageFile.exists()) {
                        Glide.with(fragmentContext).load(imageFile).apply(
                            RequestOptions()
                                .placeholder(fragmentContext.resources.getDrawable(R.drawable.transparent_icon))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        ).into(galleryImageView!!)
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
                if (fragmentContext is ActivityAfterUnlock) {
                    AppLogger.debugWithClass("Unlidnaf", GalleryHomeFragment::class.java)
                    // The decoded bitmap goes through setBitmapOnFragment to applyBlurredBitmap
                    // for the blur and bar colors.
                    Glide.with(fragmentContext).asBitmap().load(imageFile).into(object : SimpleTarget<Bitmap?>(400, 400) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            setBitmapOnFragment(this@GalleryHomeFragment, resource)
                        }
                    })
                }
            }
        }
        return rootView
    }

    companion object {
        private fun setBitmapOnFragment(fragment: GalleryHomeFragment, bitmap: Bitmap?) {
            fragment.applyBlurredBitmap(bitmap)
        }

        /**
         * Only the vibrant swatch is used; with none, the bars keep their color and nothing is
         * saved.
         */
        private fun onPaletteReady(fragment: GalleryHomeFragment, palette: Palette) {
            val vibrant = palette.vibrantSwatch
            if (vibrant != null) {
                if (fragment.fragmentContext is ActivityAfterUnlock) {
                    fragment.window!!.navigationBarColor = vibrant.rgb
                    fragment.window!!.statusBarColor = vibrant.rgb
                    val activity = fragment.fragmentContext
                    if (activity is ActivityAfterUnlock) {
                        val adapter = activity.galleryAdapter
                        // Stops at the first item whose path matches, ignoring case, so only one
                        // entry gets the color and the adapter refreshes once.
                        for (galleryImage in adapter!!.items) {
                            if (galleryImage.path.equals(fragment.galleryItem?.path, ignoreCase = true)) {
                                galleryImage.color = vibrant.rgb
                                activity.galleryAdapter!!.notifyDataSetChanged()
                                AppLogger.debugWithClass("Color Set " + fragment.galleryItem?.id + " " + fragment.galleryItem?.color, GalleryHomeFragment::class.java)
                                break
                            }
                        }
                    }
                }
            }
        }
    }
}
