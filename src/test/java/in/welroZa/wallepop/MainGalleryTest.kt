package `in`.welroZa.wallepop

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.my_views.ActivityMainGallery
import `in`.welroZa.wallepop.my_views.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class MainGalleryTest {

    @Test
    fun splashOpensTheGalleryAfterOneSecond() {
        startProcess()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        advance(900)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        advance(200)
        assertEquals(ActivityMainGallery::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun listsStoredImagesAndPreviewsThemInTheAutoScrollingPager() {
        startProcess()
        storeImages(imageFile("a.png"), imageFile("b.png"))
        val main = Robolectric.buildActivity(ActivityMainGallery::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewGallary)
        val pager = main.findViewById<AutoScrollViewPager>(R.id.autoScrollPager)
        waitFor("rows") { list.childCount == 2 }
        println("children " + list.childCount)
        assertTrue(list.getChildAt(0).findViewById<FrameLayout>(R.id.ad_view_container) != null)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.noImageTv).visibility)
        assertEquals(0, pager.currentItem)
        advance(5000)
        assertEquals(1, pager.currentItem)
        advance(5000)
        assertEquals(0, pager.currentItem)
        // gallery check box off: saved and pager reloaded
        list.getChildAt(0).findViewById<AppCompatCheckBox>(R.id.gallaryChkbox).performClick()
        waitFor("reload") { pager.adapter!!.count == 1 }
        assertEquals(false, storedImages()[0].isGallerySelected)
    }
}
