/*
 * Checks the frame settings screen, which shows a catalog of four frames and a row for each stored
 * image, each row with its own frame strip. The chosen frame is saved in each stored image's
 * imageUrl. A catalog pick asks for confirmation and is applied to every image. A pick in one
 * image's strip changes only that image. Both kinds of pick are traced through storedImages until
 * the saved names match.
 */
package `in`.welroZa.wallepop

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import `in`.welroZa.wallepop.my_views.FrameSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1000dp")
class FramesTest {

    /**
     * Looks up the holder by adapter position, not by child index, so the index is the item
     * position; the !! fails the test if that position has no laid-out row.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun framesApplyToAllImagesOrToOneImageAndAreSaved() {
        startProcess()
        storeImages(imageFile("a.png"), imageFile("b.png"))
        val activity = Robolectric.buildActivity(FrameSettingActivity::class.java).setup().get()
        val catalog = activity.findViewById<RecyclerView>(R.id.recyclerViewFrames)
        val images = activity.findViewById<RecyclerView>(R.id.frameSettingImageRv)
        waitFor("image rows") { images.adapter!!.itemCount == 2 && images.childCount == 2 }
        assertEquals(4, catalog.adapter!!.itemCount)

        // Catalog position 1 saves "frame_2", so frame names count from one: position 0 is frame_1
        // and position 2 is frame_3.
        catalog.row(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("applied to all") { storedImages().all { it.imageUrl == "frame_2" } }

        val framesOfFirst = images.row(0).findViewById<RecyclerView>(R.id.recyclerViewFramesTop)
        // More than two children are needed so that row(2) exists when it is clicked below.
        waitFor("frames of the first image") { framesOfFirst.adapter?.itemCount == 4 && framesOfFirst.childCount > 2 }
        val framesOfSecond = images.row(1).findViewById<RecyclerView>(R.id.recyclerViewFramesTop)
        waitFor("frames of the second image") { framesOfSecond.adapter?.itemCount == 4 && framesOfSecond.childCount > 0 }
        // two picks at once: both are saved
        framesOfFirst.row(2).performClick()
        // The two strip clicks come back to back with no wait between them, so the check below
        // shows that neither save overwrote the other.
        framesOfSecond.row(0).performClick()
        waitFor("each image's frame") { storedImages().map { it.imageUrl } == listOf("frame_3", "frame_1") }
        // The picked frame's row shows the selection arrow once the strip rebinds.
        waitFor("arrow") { framesOfFirst.row(2).findViewById<View>(R.id.selectedArrow).visibility == View.VISIBLE }
    }
}
