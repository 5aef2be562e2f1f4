package `in`.welroZa.wallepop

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import app.gallery.GalleryDatabase
import app.gallery.PreferenceDataBase
import kotlinx.coroutines.runBlocking
import model.GalleryImage
import model.GallerySetting
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** What Android does when the app's process starts: it creates the manifest's content providers. */
fun startProcess(grantStorage: Boolean = true): Application {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
    if (grantStorage) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
    }
    return app
}

/** A real PNG file of one colour in the app's files folder. */
fun imageFile(name: String, color: Int = Color.RED, width: Int = 40, height: Int = 60, dir: String = "pictures"): File {
    val file = File(RuntimeEnvironment.getApplication().filesDir, "$dir/$name")
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Stores images through the app's own database code, as the device images screen does. */
fun storeImages(vararg files: File): List<GalleryImage> = runBlocking {
    GalleryDatabase.insertAll(files.map { f ->
        GalleryImage().apply { path = f.absolutePath; lastModified = "" + f.lastModified() }
    }.toMutableList(), RuntimeEnvironment.getApplication())
    GalleryDatabase.loadAll(RuntimeEnvironment.getApplication())
}

/** Changes the stored settings, as the settings screen does. */
fun changeSetting(change: GallerySetting.() -> Unit) {
    val preferences = PreferenceDataBase.getInstance(RuntimeEnvironment.getApplication())!!
    preferences.saveGallerySetting((preferences.getGallerySetting() ?: GallerySetting()).apply(change))
}

fun storedImages(): List<GalleryImage> = runBlocking { GalleryDatabase.loadAll(RuntimeEnvironment.getApplication()) }

/** Runs the main looper, letting background coroutines finish, until the condition holds. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
