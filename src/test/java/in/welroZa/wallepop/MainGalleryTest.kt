/*
 * Exercises the splash screen and the main gallery: the list of stored images with its ad row, the
 * auto-scrolling preview pager, row checkboxes, deletion and pull-to-refresh. It also covers
 * reloading after the settings and device images screens return, the pager's animation and order
 * settings, and the help, rate, more apps and share buttons. advance moves the main looper's clock
 * by a given number of milliseconds for timed behaviour. waitFor idles the looper until background
 * database work shows in the views. Two helpers read private fields of SwipeRefreshLayout and
 * ViewPager by reflection, to fire the refresh listener or read the page transformer.
 */
package `in`.welroZa.wallepop

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.adapters.GalleryPagerAdapter
import app.gallery.GalleryDatabase
import app.gallery.GalleryDbHelper
import com.ToxicBakery.viewpager.transforms.ABaseTransformer
import com.ToxicBakery.viewpager.transforms.AccordionTransformer
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer
import com.google.firebase.FirebaseApp
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.my_views.ActivityDeviceImages
import `in`.welroZa.wallepop.my_views.ActivityHelp
import `in`.welroZa.wallepop.my_views.ActivityMainGallery
import `in`.welroZa.wallepop.my_views.ActivitySetting
import `in`.welroZa.wallepop.my_views.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
        // Nothing is started at 900 ms but the gallery is started by 1100 ms, which brackets the
        // one-second delay.
        advance(900)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        advance(200)
        assertEquals(ActivityMainGallery::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    /**
     * setup takes the activity through create, start and resume, so views and listeners are ready.
     */
    private fun open() = Robolectric.buildActivity(ActivityMainGallery::class.java).setup().get()

    private fun ActivityMainGallery.rows(count: Int): RecyclerView {
        val list = findViewById<RecyclerView>(R.id.recyclerViewGallary)
        // Both counts are checked so that the rows read by getChildAt are laid out, not just known
        // to the adapter.
        waitFor("$count rows") { list.adapter?.itemCount == count && list.childCount == count }
        return list
    }

    private fun ActivityMainGallery.pager() = findViewById<AutoScrollViewPager>(R.id.autoScrollPager)

    /** The way back from the settings screen: result 12 makes the gallery read the settings again. */
    private fun ActivityMainGallery.returnFromSettings() {
        findViewById<View>(R.id.settingBtn).performClick()
        // Reading nextStartedActivityForResult removes that start from the shadow's queue.
        val settings = shadowOf(this).nextStartedActivityForResult
        assertEquals(ActivitySetting::class.java.name, settings.intent.component!!.className)
        // Delivers result 12 with the same intent, as if the settings screen had finished.
        shadowOf(this).receiveResult(settings.intent, 12, null)
    }

    /** What the swipe gesture ends in: the layout's refresh listener. */
    private fun ActivityMainGallery.pullToRefresh() {
        // The listener is read from the private field and called directly, which stands in for the
        // swipe without faking touch events.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listsStoredImagesWithAdRowsAndPreviewsThemInTheAutoScrollingPager() {
        startProcess()
        storeImages(imageFile("a.png"), imageFile("b.png"))
        val main = open()
        val list = main.rows(2)
        val pager = main.pager()
        // With two rows on screen, the row at position 0 carries the ad container and the row at
        // position 1 does not.
        val adRow = list.getChildAt(0)
        assertNotNull(adRow.findViewById<FrameLayout>(R.id.ad_view_container))
        assertNull(list.getChildAt(1).findViewById<FrameLayout>(R.id.ad_view_container))
        // The thumbnail loads in the background, so it is waited for rather than asserted at once.
        waitFor("thumbnail") { adRow.findViewById<ImageView>(R.id.galleryThumbIv).drawable != null }
        assertEquals(2, pager.adapter!!.count)
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.noImageTv).visibility)
        // With two pages, each 5000 ms step moves the pager one page, and from the last page (1)
        // it wraps back to 0.
        assertEquals(0, pager.currentItem)
        advance(5000)
        assertEquals(1, pager.currentItem)
        advance(5000)
        assertEquals(0, pager.currentItem)
        // Opening the gallery sets up the update manager.
        assertNotNull(main.mAppUpdateManager)
    }

    @Test
    fun rowCheckBoxesAreSavedAndDeleteAndRefreshReloadTheList() {
        startProcess()
        storeImages(imageFile("a.png"), imageFile("b.png"))
        val main = open()
        var list = main.rows(2)
        val row = list.getChildAt(1)
        row.findViewById<AppCompatCheckBox>(R.id.lockScreenChkbox).performClick()
        row.findViewById<AppCompatCheckBox>(R.id.wallPaperChkbox).performClick()
        // The two checkbox ticks are saved on the second stored image.
        waitFor("flags saved") { storedImages()[1].let { it.isLockScreenSelected && it.isWallpaperSelected } }
        // Lock screen and wallpaper ticks leave the pager's page count unchanged.
        assertEquals(2, main.pager().adapter!!.count)
        row.findViewById<AppCompatCheckBox>(R.id.gallaryChkbox).performClick()
        // Unticking the gallery box removes that image from the pager, so 2 pages become 1.
        waitFor("pager reloaded") { main.pager().adapter!!.count == 1 }
        // The gallery flag is cleared while isSelected stays true.
        assertTrue(!storedImages()[1].isGallerySelected && storedImages()[1].isSelected)

        // Deleting the first row removes its stored row, and the list reloads to one row.
        list.getChildAt(0).findViewById<View>(R.id.deleteBtn).performClick()
        list = main.rows(1)
        assertEquals(1, storedImages().size)

        // An image stored while the screen is open shows up only after the refresh reloads the
        // list.
        storeImages(imageFile("c.png"))
        main.pullToRefresh()
        main.rows(2)
    }

    @Test
    fun ticksOnTwoRowsAtOnceAndTheRebindOfARowWhoseFileIsGoneAreAllSaved() {
        startProcess()
        val gone = imageFile("gone.png")
        storeImages(imageFile("a.png"), imageFile("b.png"), gone)
        val main = open()
        val list = main.rows(3)
        // The file is deleted after its row is shown, so the next bind of that row finds it
        // missing.
        gone.delete()
        // Two ticks on different rows, with no wait between them.
        list.getChildAt(0).findViewById<AppCompatCheckBox>(R.id.lockScreenChkbox).performClick()
        list.getChildAt(1).findViewById<AppCompatCheckBox>(R.id.wallPaperChkbox).performClick()
        // Binding position 2 by hand makes the adapter look at gone.png again; the wait below
        // expects its row deleted while both earlier ticks stay saved.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(list.findViewHolderForAdapterPosition(2)!!, 2)
        waitFor("both ticks saved and the missing image deleted") {
            storedImages().let { it.size == 2 && it[0].isLockScreenSelected && it[1].isWallpaperSelected }
        }
    }

    @Test
    fun refreshWhileTheListIsScrolledEmptiesAndRefillsItWithoutAnInconsistency() {
        startProcess()
        // Twelve images are more than the 1000dp-tall screen shows at once, so the wait checks
        // that only part of the list is laid out.
        storeImages(*Array(12) { imageFile("$it.png") })
        val main = open()
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewGallary)
        waitFor("rows") { list.adapter?.itemCount == 12 && list.childCount in 1..11 }
        main.pullToRefresh()
        // Scrolling while the refresh empties and refills the adapter would make RecyclerView
        // throw if its data and change notifications disagreed.
        list.scrollBy(0, 2000)
        waitFor("refilled") { list.adapter!!.itemCount == 12 && list.childCount > 0 }
    }

    @Test
    fun databaseWritesThatFailReportFailure() {
        val app = startProcess()
        val image = storeImages(imageFile("a.png"))[0]
        // With the table dropped, both writes below must return false instead of throwing.
        GalleryDbHelper.getInstance(app)!!.writableDatabase.execSQL("DROP TABLE tablecallGallery")
        runBlocking {
            assertFalse(GalleryDatabase.updateImage(image, app))
            assertFalse(GalleryDatabase.deleteImage(image, app))
        }
    }

    @Test
    fun emptyGalleryShowsTheNoImageTextAndReloadsAfterImagesAreAdded() {
        startProcess()
        val main = open()
        waitFor("no image text") { main.findViewById<TextView>(R.id.noImageTv).visibility == View.VISIBLE }
        // the topic subscription finds the app's Firebase set up (it can only fail for want of the network)
        assertTrue(FirebaseApp.getApps(main).isNotEmpty())
        // Add files opens the device images screen with request code 10.
        main.findViewById<View>(R.id.addFilesBtn).performClick()
        val add = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityDeviceImages::class.java.name, add.intent.component!!.className)
        assertEquals(10, add.requestCode)
        // The image is stored before result 10 arrives, as the device images screen would store
        // it, so the reload finds one image.
        storeImages(imageFile("new.png"))
        shadowOf(main).receiveResult(add.intent, 10, null)
        main.rows(1)
        // With one image in the pager, the no-image text is hidden again.
        waitFor("pager") { main.pager().adapter!!.count == 1 && main.findViewById<TextView>(R.id.noImageTv).visibility == View.GONE }
    }

    @Test
    fun pagerFollowsTheChosenAnimationAndOrder() {
        startProcess()
        val stored = storeImages(*Array(8) { imageFile("$it.png") })
        val main = open()
        waitFor("pages") { main.pager().adapter?.count == 8 }
        // The pager's current transformer is held in a private field, read here by reflection.
        val transformer = ViewPager::class.java.getDeclaredField("mPageTransformer").apply { isAccessible = true }
        // Saves the animation name, returns from settings with result 12, and waits for the reload
        // before reading the transformer. The pager has 8 pages both before and after the reload,
        // so the wait alone could pass on the old pager. The short advance and sleep let the
        // reload begin first.
        fun shows(animation: String): Any? {
            changeSetting { animationName = animation }
            main.returnFromSettings()
            advance(10)
            Thread.sleep(100)
            waitFor("reload") { main.pager().adapter!!.count == 8 }
            return transformer.get(main.pager())
        }
        assertTrue(shows("Accordion") is AccordionTransformer)
        assertTrue(shows("zoom out slide") is ZoomOutSlideTransformer)
        // An unknown name still leaves some ABaseTransformer in place; this only checks that a
        // transformer is set.
        assertTrue(shows("no such animation") is ABaseTransformer)
        // With the default order, the pager keeps the stored order of paths.
        assertEquals(stored.map { it.path }, (main.pager().adapter as GalleryPagerAdapter).items.map { it.path })

        changeSetting { displayOrder = "Random" }
        val first = shows("Random On Every Slide")
        // With the random-per-slide animation, moving to page 3 replaces the transformer with a
        // different instance.
        main.pager().setCurrentItem(3, true)
        assertTrue(transformer.get(main.pager()) !== first)
        val shuffled = (main.pager().adapter as GalleryPagerAdapter).items.map { it.path }
        // Random order gives a reordering of the same eight paths: the lists differ but match once
        // sorted.
        assertTrue(shuffled != stored.map { it.path } && shuffled.sortedBy { it } == stored.map { it.path }.sortedBy { it })
    }

    @Test
    fun helpRateMoreAppsAndShareButtons() {
        startProcess()
        val main = open()
        main.findViewById<View>(R.id.helpMenuFab).performClick()
        val help = shadowOf(main).nextStartedActivity
        assertEquals(ActivityHelp::class.java.name, help.component!!.className)
        // The help intent is launched to check that the help screen sets up from it.
        Robolectric.buildActivity(ActivityHelp::class.java, help).setup()
        main.findViewById<View>(R.id.ratingBtn).performClick()
        // Rating opens a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        main.findViewById<View>(R.id.moreApps).performClick()
        // More apps opens a link whose data contains "developer".
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.contains("developer"))
        main.findViewById<View>(R.id.shareBtn).performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share sends text that begins with the app's share message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.share_message)))
    }
}
