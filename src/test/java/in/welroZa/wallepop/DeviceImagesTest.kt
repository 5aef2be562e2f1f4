/*
 * Drives the device images screen under Robolectric with a fake media store, then checks the grid,
 * the selection count and the rows saved in the app's database. The fake store answers every query
 * with the paths in its companion list. Each test first writes real image files and stores some of
 * them with storeImages. Only then does it call open, so the screen's first scan already sees
 * those stored rows. open registers the fake store under the "media" authority before building the
 * activity, and waits until the grid shows one cell per file.
 */
package `in`.welroZa.wallepop

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import `in`.welroZa.wallepop.my_views.ActivityDeviceImages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The device's media store: it knows one image of each folder given. */
class MediaStoreProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The uri, projection, selection, arguments and sort order are all ignored. Every query
     * returns one "_data" column, with one row per entry of paths as it stands when the query
     * runs.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_data")).apply { paths.forEach { addRow(arrayOf(it)) } }
    /**
     * The type and write methods report no type and zero changed rows, so the screen can only read
     * from this store.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider instance itself; a test
         * sets it before the screen queries.
         */
        var paths = listOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class DeviceImagesTest {

    private fun open(vararg files: File): Pair<ActivityDeviceImages, RecyclerView> {
        // Only the first file goes to the store, yet the wait below expects one cell per file, so
        // the screen must find the other files from that path's folder.
        MediaStoreProvider.paths = listOf(files[0].absolutePath)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val activity = Robolectric.buildActivity(ActivityDeviceImages::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.phoneImageRecyclerView)
        // Both counts are checked because the adapter can know its items before the grid has laid
        // out the children that later getChildAt calls read.
        waitFor("grid") { grid.adapter?.itemCount == files.size && grid.childCount == files.size }
        return activity to grid
    }

    /**
     * apply returns the same File, so the timestamp can be set where the file is created.
     */
    private fun File.modified(time: Long) = apply { setLastModified(time) }

    @Test
    fun scansTheFoldersNewestFirstMarksStoredImagesAndSavesTheSelectionOnDone() {
        startProcess()
        // Times are kept 1,000,000, changed 3,000,000 and added 2,000,000; after the change below,
        // changed is 4,000,000, so the newest-first order is changed, added, kept.
        val kept = imageFile("kept.png").modified(1_000_000)
        val changed = imageFile("changed.png").modified(3_000_000)
        val added = imageFile("added.jpg").modified(2_000_000)
        // A non-image file in the same folder; the grid ends with three cells, so it is left out.
        File(kept.parentFile, "notes.txt").writeText("not an image")
        // storeImages records each file's modification time at the moment it is stored, so moving
        // changed's time afterwards leaves its stored row out of date.
        val stored = storeImages(kept, changed)
        changed.setLastModified(4_000_000) // changed on disk since it was stored
        val (activity, grid) = open(kept, changed, added)
        val count = activity.findViewById<TextView>(R.id.selectedImageCountTv)

        // newest first (changed, added, kept): only the unchanged stored image is marked, and the
        // row of the changed one is deleted
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            (0..2).map { grid.getChildAt(it).findViewById<View>(R.id.ic_selectedIv).visibility })
        // Only kept counts as selected, so the count is 1.
        assertEquals("1", count.text.toString())
        // The out-of-date row for changed is gone from the database, leaving only kept's row.
        assertEquals(listOf(stored[0].id), storedImages().map { it.id })

        grid.getChildAt(1).performClick() // select the new image
        grid.getChildAt(2).performClick() // deselect the stored one
        // One image was selected and one deselected, so the count stays at 1.
        assertEquals("1", count.text.toString())

        activity.findViewById<Button>(R.id.doneBtn).performClick()
        waitFor("done") { activity.isFinishing }
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        // The screen finishes with result code 10 once its loading dialog has closed.
        assertEquals(10, shadowOf(activity).resultCode)
        // Done makes the stored rows match the selection: kept was deselected and removed, and
        // added is now the only stored path.
        assertEquals(listOf(added.absolutePath), storedImages().map { it.path })
    }

    @Test
    fun clearWipesTheStoredImages() {
        startProcess()
        val image = imageFile("one.png")
        storeImages(image)
        val (activity, grid) = open(image)
        // Clear asks for confirmation first; pressing the dialog's positive button confirms it.
        activity.findViewById<Button>(R.id.clearBtn).performClick()
        val question = ShadowDialog.getLatestDialog()
        (question as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the grid is scanned again with nothing selected, and the loading dialog goes away
        waitFor("reloaded") { ShadowDialog.getLatestDialog() != question && !ShadowDialog.getLatestDialog().isShowing }
        // The safe calls matter because the grid can be between layouts while it reloads, when
        // getChildAt(0) is null.
        waitFor("unmarked") { grid.getChildAt(0)?.findViewById<View>(R.id.ic_selectedIv)?.visibility == View.GONE }
        // After confirmation, no stored rows remain.
        assertEquals(0, storedImages().size)
    }
}
