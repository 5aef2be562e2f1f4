/*
 * Tests the screen on/off service and the slideshow activity it opens after unlock. It checks
 * which images appear, the frame, blur and tinted bars, the auto-close thread, and what stops the
 * slideshow from opening: the slideshow setting being off, or a call in progress. It also checks
 * the timer that sets the home and lock wallpapers. The service runs through a ServiceController,
 * since Robolectric only records service starts. unlock broadcasts ACTION_USER_PRESENT, catches
 * the intent the service starts with, and replays it through startCommand. The call state is held
 * by the service class, so each test instance resets it to idle.
 */
package `in`.welroZa.wallepop

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.palette.graphics.Palette
import android.telephony.TelephonyManager
import android.widget.ImageView
import app.gallery.GalleryDatabase
import `in`.welroZa.wallepop.autosrollviewpager.AutoScrollViewPager
import `in`.welroZa.wallepop.my_views.ActivityAfterUnlock
import `in`.welroZa.wallepop.my_views.ActivityMainGallery
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import kotlinx.coroutines.runBlocking
import model.GalleryImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class SlideshowTest {

    /**
     * JUnit builds a new instance for each test, so every test starts the process again.
     */
    private val app = startProcess()

    init {
        ScreenOnOffWallPaperChangeService.setCallState(TelephonyManager.EXTRA_STATE_IDLE) // no call from a test before
    }

    /**
     * Creates the service and delivers a first start command with start id 1.
     */
    private fun startService(): ServiceController<ScreenOnOffWallPaperChangeService> =
        Robolectric.buildService(ScreenOnOffWallPaperChangeService::class.java).create().startCommand(0, 1)

    /**
     * Changes the image in place, then saves it through the app's database code.
     */
    private fun update(image: GalleryImage, change: GalleryImage.() -> Unit) = runBlocking {
        GalleryDatabase.updateImage(image.apply(change), app)
    }

    /** Unlocks the phone; returns the slideshow the service opens, if any. */
    private fun unlock(service: ServiceController<ScreenOnOffWallPaperChangeService>, opens: Boolean = true): Intent? {
        // Drains earlier recorded starts so the wait below sees only the one caused by this
        // unlock.
        while (shadowOf(app).nextStartedService != null) { }
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        var handedOver: Intent? = null
        try {
            // Waits 10 seconds when a slideshow is expected and only 500 ms otherwise; when none
            // is expected, the timeout is read as no start and gives null.
            waitFor("service start", if (opens) 10_000 else 500) { handedOver = shadowOf(app).nextStartedService; handedOver != null }
        } catch (e: AssertionError) {
            if (opens) throw e
            return null
        }
        // Replays the recorded start into the running service with start id 2, and the service
        // then starts the slideshow activity.
        service.withIntent(handedOver).startCommand(0, 2)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun unlockOpensTheSlideshowOfTheEnabledImagesWithFrameBlurAndTintedBars() {
        val images = storeImages(imageFile("red.png", Color.RED), imageFile("blue.png", Color.BLUE), imageFile("off.png"))
        update(images[0]) { imageUrl = "frame_1" }
        // Only the first two images stay in the gallery, so the slideshow has two pages; the first
        // has frame_1.
        update(images[2]) { isGallerySelected = false }
        val opened = unlock(startService())!!
        assertEquals(ActivityAfterUnlock::class.java.name, opened.component!!.className)

        // Records the threads already waiting in scheduleAutoBack, so the one this slideshow
        // starts can be told apart.
        val sleeping = autoCloseThreads()
        val controller = Robolectric.buildActivity(ActivityAfterUnlock::class.java, opened).setup()
        val slideshow = controller.get()
        val pager = slideshow.findViewById<AutoScrollViewPager>(R.id.autoScrollPager)
        waitFor("pages") { pager.adapter?.count == 2 && pager.childCount > 0 }
        val page = pager.getChildAt(0)
        waitFor("frame, blur and bars") {
            page.findViewById<ImageView>(R.id.frameImageView).drawable != null &&
                slideshow.backgroundImage.drawable != null && slideshow.window.statusBarColor != 0
        }
        // each page tints the bars with its image's vibrant colour
        val vibrant = listOf(Color.RED, Color.BLUE).map { color ->
            Palette.from(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }).generate().vibrantSwatch!!.rgb
        }
        assertTrue(slideshow.window.statusBarColor in vibrant)

        slideshow.findViewById<android.view.View>(R.id.closeBtn).performClick()
        assertTrue(slideshow.isFinishing)
        // the five-minute wait ends with the screen
        var autoClose = setOf<Thread>()
        waitFor("five-minute wait") { autoClose = autoCloseThreads() - sleeping; autoClose.size == 1 }
        // Destroying the activity ends its wait thread within two seconds.
        controller.pause().stop().destroy()
        autoClose.first().join(2000)
        assertFalse(autoClose.first().isAlive)
    }

    /**
     * Finds threads by a stack frame named scheduleAutoBack.
     */
    private fun autoCloseThreads() =
        Thread.getAllStackTraces().filterValues { stack -> stack.any { it.methodName == "scheduleAutoBack" } }.keys

    @Test
    fun unlockOpensNothingWhenTheSlideshowIsOffOrDuringACall() {
        storeImages(imageFile("a.png"))
        val service = startService()
        changeSetting { slideShowEnabled = false }
        // With the slideshow setting off, unlock starts nothing within 500 ms.
        assertNull(unlock(service, false))
        changeSetting { slideShowEnabled = true }
        // An off-hook phone state means a call is in progress, so unlock starts nothing.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK))
        assertNull(unlock(service, false))
        // a slideshow already open closes itself on resume during a call
        val slideshow = Robolectric.buildActivity(ActivityAfterUnlock::class.java).setup().get()
        assertTrue(slideshow.isFinishing)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        // Once the phone is idle again, unlock opens the slideshow.
        assertEquals(ActivityAfterUnlock::class.java.name, unlock(service)!!.component!!.className)
    }

    @Test
    fun slideshowWithoutImagesOpensTheMainGallery() {
        val slideshow = Robolectric.buildActivity(ActivityAfterUnlock::class.java).setup().get()
        waitFor("closed") { slideshow.isFinishing }
        // With no stored images, the slideshow closes, opens the main gallery and shows a toast.
        assertEquals(ActivityMainGallery::class.java.name, shadowOf(slideshow).nextStartedActivity.component!!.className)
        assertEquals("Please add some image to gallery", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timerSetsHomeAndLockWallpapersFromTheirFlaggedImagesInStoredOrder() {
        val images = storeImages(imageFile("red.png", Color.RED), imageFile("green.png", Color.GREEN), imageFile("blue.png", Color.BLUE))
        update(images[0]) { isWallpaperSelected = true }
        update(images[1]) { isWallpaperSelected = true }
        update(images[2]) { isLockScreenSelected = true }
        // A change duration of 3 makes the timer fire every 3000 ms.
        changeSetting { welroZaEnabled = true; wallpaperChangeDuration = 3 }
        startService()
        val wallpapers = WallpaperManager.getInstance(app)
        fun color(which: Int) = shadowOf(wallpapers).getBitmap(which)?.getPixel(0, 0)

        advance(3000)
        // The first tick sets the first wallpaper-flagged image, red, as home and the lock-flagged
        // blue image as lock.
        waitFor("first change") { color(WallpaperManager.FLAG_SYSTEM) == Color.RED && color(WallpaperManager.FLAG_LOCK) == Color.BLUE }
        advance(3000)
        // The next tick moves home on to the second flagged image, green.
        waitFor("second change") { color(WallpaperManager.FLAG_SYSTEM) == Color.GREEN }
        ScreenOnOffWallPaperChangeService.getInstance()!!.stopWallpaperTimer()
        advance(3000)
        // After the timer stops, another period plus time for background work leaves the home
        // wallpaper green.
        Thread.sleep(200)
        advance(10)
        assertEquals(Color.GREEN, color(WallpaperManager.FLAG_SYSTEM))
    }
}
