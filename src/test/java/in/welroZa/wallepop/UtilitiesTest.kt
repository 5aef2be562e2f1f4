/*
 * Robolectric tests, with native graphics so that decoded bitmaps have real pixel sizes, for the
 * app's helpers: the c_2 calls at boundary inputs, collection-to-array conversion when size and
 * iterator disagree, sampled bitmap decoding, the main-looper coroutine dispatcher, an
 * initializer-based ViewModel factory, Parcel round trips and the storage-permission flow.
 * Miscounted and Counter are the fixtures for the array and factory tests. A Parcel round trip
 * passes only when the Gson JSON of the original and of the copy match, so every serialized field
 * must survive. The permission test answers each request through a freshly set up activity and
 * Robolectric shadows.
 */
package `in`.welroZa.wallepop

import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.collections.collectionToArray
import app.collections.collectionToTypedArray
import app.main.MainLooperHandler
import app.utils.BitmapLoader
import app.utils.StoragePermissions
import app.utils.WallpaperItem
import app.viewmodel.ViewModelFactoryBuilder
import com.google.gson.Gson
import `in`.welroZa.wallepop.my_views.ActivityHelp
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import model.GalleryImage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import q4.c_2

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilitiesTest {

    @Test
    fun stringHelpersParseAtTheLimitsAndApplyTheMaskDefaults() {
        // The magnitude of -9223372036854775808 is one more than Long.MAX_VALUE, so this is the
        // edge of the negative range, and the next line tests an explicit plus sign at the
        // positive edge.
        assertEquals(Long.MIN_VALUE, c_2.a("-9223372036854775808"))
        assertEquals(Long.MAX_VALUE, c_2.a("+9223372036854775807"))
        // The inputs are one past Long.MAX_VALUE, an empty string, a lone sign, a trailing letter
        // and a leading space; each is also the assertion message, so a failing case names itself.
        listOf("9223372036854775808", "", "-", "12a", " 1").forEach { assertNull(it, c_2.a(it)) }
        assertTrue(c_2.f("Hello", "he", true, 0, null))
        assertTrue(!c_2.f("Hello", "he", true, 2, null))
        assertEquals(5, c_2.n("abcabc", 'c', 3, false, 0, null))
        assertEquals(2, c_2.n("abcabc", 'c', 3, false, 2, null))
        assertEquals(2, c_2.n("abcABC", 'C', 0, true, 0, null))
        assertEquals(5, c_2.n("abcABC", 'C', 0, true, 4, null))
        assertEquals(1, c_2.t("abcabc", "bc", 3, false, 0, null))
        assertEquals(4, c_2.t("abcabc", "bc", 0, false, 2, null))
        assertEquals("b=c", c_2.x("a=b=c", "=", "none", 0, null))
        assertEquals("none", c_2.x("abc", "=", "none", 0, null))
        assertEquals("abc", c_2.x("abc", "=", "none", 2, null))
        assertEquals("c", c_2.z("a/b/c", '/', "", 0, null))
        assertEquals("a", c_2.C("a.b.c", '.', "", 0, null))
        assertEquals("k", c_2.D("k: v", ": ", "", 0, null))
        assertEquals("x y", c_2.E("  x y \n").toString())
        assertTrue(c_2.h("Hello", "ELL", true, 0, null) && !c_2.h("Hello", "ELL", true, 2, null))
        assertTrue(c_2.c(null, null, false) && !c_2.c("a", null, false) && c_2.c("a", "A", true))
    }

    /** A collection whose size says one thing while its iterator gives another. */
    private class Miscounted(private val said: Int, private val items: List<String>) : AbstractCollection<String>() {
        /**
         * size reports said no matter how many items the iterator yields, for example 5 for two
         * items.
         */
        override val size get() = said
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionArraysFollowTheIteratorWhenTheSizeIsWrong() {
        // Sizes of 5 and 2 against two and four items test both directions: the array must hold
        // exactly what the iterator yields, and a size of 3 with no items must give an empty
        // array.
        assertArrayEquals(arrayOf("a", "b"), Miscounted(5, listOf("a", "b")).collectionToArray())
        assertArrayEquals(arrayOf("a", "b", "c", "d"), Miscounted(2, listOf("a", "b", "c", "d")).collectionToArray())
        assertEquals(0, Miscounted(3, listOf()).collectionToArray().size)
        // The target is pre-filled with "x" so the test can see which slots the call writes.
        val roomy = arrayOfNulls<String>(4).apply { fill("x") }
        assertSame(roomy, listOf("a", "b").collectionToTypedArray(roomy))
        // With room to spare the passed array is reused: two items fill slots 0 and 1, slot 2
        // right after the last item is set to null, and slot 3 keeps its "x".
        assertArrayEquals(arrayOf("a", "b", null, "x"), roomy)
        // A one-slot target is too small for three items, so a new array is expected, and its
        // component type must still be String rather than Object.
        val grown = Miscounted(2, listOf("a", "b", "c")).collectionToTypedArray(arrayOfNulls<String>(1))
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
    }

    @Test
    fun bitmapLoaderSamplesLargeImagesDownNearTheAskedSize() {
        startProcess()
        val path = imageFile("big.png", width = 400, height = 300).absolutePath
        val sampled = BitmapLoader.decodeSampled(path, 72, 108)!!
        // 300/108 is about 2.78 and rounds to 3, and 400/72 is about 5.56 and rounds to 6; the
        // smaller, 3, divides the 400 width down to 133.
        assertEquals(133, sampled.width) // min(round(300/108), round(400/72)) = 3
        // Against 720x1080, 300/1080 rounds to 0 and 400/720 rounds to 1, so no scaling happens
        // and the width stays 400.
        assertEquals(400, BitmapLoader.decodeSampled(path, 0, 0)!!.width) // 720x1080 when a size is 0
        // A path that does not exist must give null rather than throw.
        assertNull(BitmapLoader.decodeSampled(path + ".missing", 10, 10))
    }

    @Test
    fun mainLooperHandlerDispatchesOnTheMainLooper() {
        var looper: Looper? = null
        // The block is dispatched rather than run inline, so looper is still null right after
        // launch and is set only once queued main-looper work runs.
        GlobalScope.launch(MainLooperHandler.main!!) { looper = Looper.myLooper() }
        assertNull(looper)
        advance(10)
        assertSame(Looper.getMainLooper(), looper)
    }

    class Counter(val start: Int) : ViewModel()

    @Test
    fun builtFactoryMakesTheViewModelOfEachAddedClassOnly() {
        /**
         * The factory knows only Counter, made by the given lambda, so the provider's instance
         * carries start 7.
         */
        val factory = ViewModelFactoryBuilder().apply { addInitializer(Counter::class) { Counter(7) } }.build()
        assertEquals(7, ViewModelProvider(ViewModelStore(), factory)[Counter::class.java].start)
        /**
         * ViewModel itself was never added, so asking for it must fail with
         * IllegalArgumentException naming the requested class.
         */
        val error = runCatching { ViewModelProvider(ViewModelStore(), factory)[ViewModel::class.java] }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException && error.message!!.contains("androidx.lifecycle.ViewModel"))
    }

    @Test
    fun parcelsKeepEveryField() {
        val item = Gson().fromJson("""{"title":"t","url":"u","author":"a","description":"d","category":"c","source":"s"}""", WallpaperItem::class.java)
        // setDataPosition(0) rewinds the parcel so that reading starts at the first written value
        // rather than past the end.
        val parcel = Parcel.obtain().apply { item.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(Gson().toJson(item), Gson().toJson(WallpaperItem.CREATOR.createFromParcel(parcel)))

        // Each field gets a non-default value and the flags are mixed true and false, so a skipped
        // or swapped field changes the JSON.
        val image = GalleryImage().apply {
            id = 9; path = "/p.png"; imageUrl = "frame_2"; lastModified = "123"; isSelected = true
            isGallerySelected = true; isWallpaperSelected = false; isLockScreenSelected = true; color = 5
        }
        // writeParcelable stores the class name ahead of the fields, so reading needs a class
        // loader that can find GalleryImage.
        val imageParcel = Parcel.obtain().apply { writeParcelable(image, 0); setDataPosition(0) }
        val copy = imageParcel.readParcelable<GalleryImage>(GalleryImage::class.java.classLoader)!!
        assertEquals(Gson().toJson(image), Gson().toJson(copy))
    }

    @Test
    fun storagePermissionsReportTheSystemsAnswer() {
        val app = startProcess(grantStorage = false)
        val answers = mutableListOf<String>()
        val listener = object : StoragePermissions.PermissionListener {
            override fun onGranted() { answers += "granted" }
            override fun onDenied() { answers += "denied" }
        }
        fun answer(result: Int) {
            // one request per activity: the system answers it once
            val activity = Robolectric.buildActivity(ActivityHelp::class.java).setup().get()
            StoragePermissions.requestStoragePermission(activity, listener)
            val request = shadowOf(activity).lastRequestedPermission
            // Granting on the app shadow before delivering the result makes later permission
            // checks see the grant, not only the callback.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
            // The result array repeats the same answer for every requested permission.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
        }
        answer(PackageManager.PERMISSION_DENIED)
        // A denial is expected to show the reject-permission message as a toast.
        assertEquals(app.getString(R.string.reject_permission_message_setting), ShadowToast.getTextOfLatestToast())
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("denied", "granted"), answers)
        // The grant recorded on the app is what lets this check pass.
        assertTrue(StoragePermissions.hasStoragePermission(app))
        StoragePermissions.requestStoragePermission(app, listener) // granted already: no request
        // The third "granted" shows that the listener was called directly, with no system request.
        assertEquals(listOf("denied", "granted", "granted"), answers)
    }
}
