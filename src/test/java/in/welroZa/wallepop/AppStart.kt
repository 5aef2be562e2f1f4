package `in`.welroZa.wallepop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import `in`.welroZa.wallepop.my_views.ActivityMainGallery
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not a test: surefire runs it only when asked with -Dtest=AppStart).
 * It does the host's part: starts the process, stores the images given in -Dimages (as if added
 * earlier), launches the manifest's launcher activity, lets its wait pass, follows it to the next
 * screen, prints what that screen lists and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun start() {
        val app = startProcess() // the user allows storage and notifications when asked
        val images = System.getProperty("images").orEmpty().split(',').filter { it.isNotBlank() }.map { File(it) }
        if (images.isNotEmpty()) storeImages(*images.toTypedArray())
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("Launched ${splash.javaClass.simpleName}")
        advance(1000)
        val screen = launch(shadowOf(splash).nextStartedActivity)
        println("Showing ${screen.javaClass.simpleName}")
        if (screen is ActivityMainGallery) {
            waitFor("the gallery") { screen.images.size == images.size && screen.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }
            repeat(20) { advance(100); Thread.sleep(100) } // images load in the background
            screen.images.forEachIndexed { row, image ->
                println("  row $row${if (row % 4 == 0) " (ad row)" else ""}: ${image.path}  gallery=${image.isGallerySelected}" +
                    " lockScreen=${image.isLockScreenSelected} wallpaper=${image.isWallpaperSelected}")
            }
            val noImage = screen.findViewById<TextView>(R.id.noImageTv)
            if (noImage.visibility == View.VISIBLE) println("  \"${noImage.text}\"")
        }
        val window = screen.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
