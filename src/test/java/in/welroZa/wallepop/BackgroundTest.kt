/*
 * Robolectric tests of background entry points. scheduleWallpaperChange must register a persisted
 * 15-minute job and an alarm, and both must start ScreenOnOffWallPaperChangeService. Push data fed
 * to MyFirebaseMessagingService is checked through notification id 0: its title, its text, a
 * picture fetched from a local HTTP server, and a tap intent that carries an http(s) source as
 * "web".
 */
package `in`.welroZa.wallepop

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.Color
import app.utils.AppUtils
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import `in`.welroZa.wallepop.app_utility.MyFirebaseMessagingService
import `in`.welroZa.wallepop.my_views.ActivityMainGallery
import `in`.welroZa.wallepop.services.MyJobSchedulerService
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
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
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundTest {

    /**
     * Created again for each test, because JUnit makes a new instance per test method.
     */
    private val app = startProcess()

    /**
     * Removes the next started service from the queue, so each call consumes one entry. Returns
     * null when no service was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun alarmAndPeriodicJobBothStartTheService() {
        AppUtils.scheduleWallpaperChange(app)
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(1)!!
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)

        // Fires the alarm by sending its PendingIntent. advance lets the broadcast reach
        // ScreenLockUnlockReciever, whose fallback branch starts the service.
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        advance(10)
        assertEquals(ScreenOnOffWallPaperChangeService::class.java.name, startedService())

        // JobParameters is built by reflection from its longest constructor, with ints set to 1,
        // booleans to false and everything else to null.
        val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        val parameters = constructor.parameterTypes.map { type ->
            when (type) { Int::class.java -> 1; Boolean::class.java -> false; else -> null }
        }
        constructor.isAccessible = true
        val jobService = Robolectric.buildService(MyJobSchedulerService::class.java).create().get()
        assertTrue(jobService.onStartJob(constructor.newInstance(*parameters.toTypedArray()) as JobParameters))
        // The start is waited for rather than checked at once.
        waitFor("service started by the job") { startedService() == ScreenOnOffWallPaperChangeService::class.java.name }
    }

    private fun push(data: Map<String, String>): Notification {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("wallepop").setData(data).build())
        // Every push is read back as notification id 0, so a later push replaces the earlier one
        // here.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
    }

    @Test
    fun pushMessageBecomesANotificationThatOpensTheGalleryAndItsLink() {
        val picture = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address for
        // the picture URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/p.png") { it.sendResponseHeaders(200, picture.size.toLong()); it.responseBody.use { out -> out.write(picture) } }
        server.start()
        try {
            val notification = push(mapOf("title" to "New walls", "author" to "Fresh today",
                "category" to "http://localhost:${server.address.port}/p.png", "source" to "https://example.com/walls"))
            assertEquals("New walls", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Fresh today", notification.extras.getString(Notification.EXTRA_TEXT))
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
            val tap = shadowOf(notification.contentIntent).savedIntent
            assertEquals(ActivityMainGallery::class.java.name, tap.component!!.className)
            assertEquals("https://example.com/walls", tap.getStringExtra("web"))

            val gallery = Robolectric.buildActivity(ActivityMainGallery::class.java, tap).setup().get()
            // Opening the gallery with the tap intent starts an activity for the "web" link.
            assertEquals("https://example.com/walls", shadowOf(gallery).nextStartedActivity.dataString)

            val later = push(mapOf("title" to "Plain", "source" to "market://x"))
            assertEquals("Plain", later.extras.getString(Notification.EXTRA_TITLE))
            assertFalse(shadowOf(later.contentIntent).savedIntent.hasExtra("web"))
        } finally {
            // Stopped in finally, so a failing assertion does not leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun pushWithoutPictureOrWebLinkStillNotifies() {
        // A "category" that is not a URL gives no picture and an ftp source gives no link, yet the
        // notification is still posted.
        val plain = push(mapOf("title" to "No picture", "category" to "not a link", "source" to "ftp://example.com"))
        assertEquals("No picture", plain.extras.getString(Notification.EXTRA_TITLE))
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE))
        assertFalse(shadowOf(plain.contentIntent).savedIntent.hasExtra("web"))
    }
}
