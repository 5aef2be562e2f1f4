/*
 * Drives the settings screen, its choice and duration dialogs, and the blur settings screen. Each
 * check reads back the GallerySetting saved through PreferenceDataBase. pick opens a row's choice
 * dialog and clicks a list item by position. duration types text into the duration dialog and
 * presses done, then returns the dialog so a test can see whether it stayed open. Service starts
 * and stops come from the application shadow's queues. These are drained first, so later checks
 * see only what a click caused.
 */
package `in`.welroZa.wallepop

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import app.gallery.PreferenceDataBase
import `in`.welroZa.wallepop.my_views.ActivityBlurSetting
import `in`.welroZa.wallepop.my_views.ActivitySetting
import `in`.welroZa.wallepop.my_views.FrameSettingActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Each call reads the setting again, so it reflects the latest save.
     */
    private fun setting() = PreferenceDataBase.getInstance(startProcess())!!.getGallerySetting()!!

    private fun pick(activity: ActivitySetting, row: Int, position: Int) {
        activity.findViewById<android.view.View>(row).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list_view)
        // getView builds the row that is passed with the click, and performItemClick runs the
        // list's item click listener for that position.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    private fun duration(activity: ActivitySetting, row: Int, text: String): Dialog {
        activity.findViewById<android.view.View>(row).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.animationDurationEt).setText(text)
        dialog.findViewById<Button>(R.id.doneBtn).performClick()
        return dialog
    }

    @Test
    fun switchesAndChoicesAreSavedAndStartOrStopTheService() {
        val app = startProcess()
        val controller = Robolectric.buildActivity(ActivitySetting::class.java).setup()
        val activity = controller.get()
        val slideShow = activity.findViewById<SwitchCompat>(R.id.checkBoxEnableDisableCallGallary)
        // The slideshow switch starts out on.
        assertTrue(slideShow.isChecked)
        // The loop has no body because each read of nextStartedService removes that entry; it
        // stops once the queue is empty.
        while (shadowOf(app).nextStartedService != null) { }

        // Turning on this switch saves the flag and starts the wallpaper change service.
        activity.findViewById<SwitchCompat>(R.id.checkBoxEnableDisableWelroZa).performClick()
        assertTrue(setting().welroZaEnabled)
        assertEquals(ScreenOnOffWallPaperChangeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        slideShow.performClick()
        activity.findViewById<SwitchCompat>(R.id.checkBoxEnableDisableWelroZa).performClick()
        // With both switches off, both flags are saved as false and the service is stopped.
        assertFalse(setting().slideShowEnabled || setting().welroZaEnabled)
        assertNotNull(shadowOf(app).nextStoppedService)

        // Animation position 3 is "Accordion", display order position 1 is "Random", and wallpaper
        // change order position 0 is "Ordered".
        pick(activity, R.id.selectAnimationLayout, 3)
        assertEquals("Accordion", setting().animationName)
        assertEquals("Accordion", activity.findViewById<TextView>(R.id.animationNameTv).text.toString())
        pick(activity, R.id.displayOrderLayout, 1)
        pick(activity, R.id.wallpaperChangeOrderLayout, 0)
        assertEquals("Random", setting().displayOrder)
        assertEquals("Ordered", setting().wallpaperChangeOrder)

        // The frame and blur rows each open their own screen.
        activity.findViewById<android.view.View>(R.id.frameSettingLayout).performClick()
        assertEquals(FrameSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<android.view.View>(R.id.blurLayout).performClick()
        assertEquals(ActivityBlurSetting::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // leaving the screen with a switch on keeps the service
        slideShow.performClick()
        // Pausing the screen while a switch is on records no stop of the service.
        controller.pause()
        assertNull(shadowOf(app).nextStoppedService)
        activity.onBackPressed()
        // Back finishes the screen with result 12, the code the gallery treats as changed
        // settings.
        assertEquals(12, shadowOf(activity).resultCode)
    }

    @Test
    fun durationDialogRejectsEmptyAndNonNumbersAndTurnsZeroIntoTheDefault() {
        startProcess()
        val activity = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        // Empty text keeps the dialog open and shows a toast.
        assertTrue(duration(activity, R.id.animationDurationLayout, "").isShowing)
        assertEquals("Please fill the animation duration", ShadowToast.getTextOfLatestToast())
        // Non-numeric text such as "1x" also keeps it open.
        assertTrue(duration(activity, R.id.animationDurationLayout, "1x").isShowing)
        // "8" closes the dialog and is saved as 8.
        assertFalse(duration(activity, R.id.animationDurationLayout, "8").isShowing)
        assertEquals(8L, setting().animationDuration)
        duration(activity, R.id.animationDurationLayout, "0")
        duration(activity, R.id.wallPapaerChangeDurationLayout, "0")
        // Zero is replaced by a default: 5 for the animation duration and 10 for the wallpaper
        // change duration, shown as "10 sec ".
        assertEquals(5L, setting().animationDuration)
        assertEquals(10, setting().wallpaperChangeDuration)
        assertEquals("10 sec ", activity.findViewById<TextView>(R.id.wallpaperChangeDurationTv).text.toString())
    }

    @Test
    fun blurSettingsSaveTheSwitchAndTheScaleAndPreviewTheDemoImage() {
        startProcess()
        val activity = Robolectric.buildActivity(ActivityBlurSetting::class.java).setup().get()
        // Blur starts enabled, so one click saves it as off.
        activity.findViewById<SwitchCompat>(R.id.checkBoxEnableBlur).performClick()
        assertFalse(setting().isBlurEnabled())
        val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekBarBlurScale)
        seekBar.progress = 0
        // The bar's lowest value is 1, so setting 0 reads back as 1.
        assertEquals(1, seekBar.progress)
        seekBar.progress = 12
        // Setting the progress alone does not save; the stop-tracking callback, called here
        // through the shadow, saves the scale of 12.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(12, setting().getBlurScale())
        // The demo preview image loads in the background.
        waitFor("preview") { activity.findViewById<android.widget.ImageView>(R.id.blurryImageView).drawable != null }
    }
}
