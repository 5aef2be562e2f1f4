package app.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import gallery.home.GalleryHomeFragment
import model.GalleryImage

/**
 * One GalleryHomeFragment page per image, the image in the argument "galleryImage".
 */
class GalleryPagerAdapter(fragmentManager: FragmentManager, val items: MutableList<GalleryImage>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = items.size

    override fun getItem(position: Int): Fragment = GalleryHomeFragment().apply {
        arguments = Bundle().apply { putParcelable("galleryImage", items[position]) }
    }

    // Every page is made again after notifyDataSetChanged, so a changed list shows.
    override fun getItemPosition(item: Any) = POSITION_NONE
}
