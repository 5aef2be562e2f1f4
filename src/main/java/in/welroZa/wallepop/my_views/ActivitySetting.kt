/*
 * Shows and edits the gallery slideshow and wallpaper-change settings, held in one GallerySetting
 * object that onCreate loads from PreferenceDataBase. Every listener changes a field of that
 * object, updates its label and saves the whole object straight away, so no separate save step
 * exists. The two switches decide whether ScreenOnOffWallPaperChangeService runs: it is started
 * while either flag is on and stopped once both are off. While this screen is in front, onResume
 * stops the service's wallpaper timer, and onPause either asks the service to restart it or stops
 * the service, following the same two flags.
 */
package `in`.welroZa.wallepop.my_views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.gallery.PreferenceDataBase
import app.options.IntervalOptions
import model.GallerySetting
import app.utils.AppLogger
import app.utils.AppUtils
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService

class ActivitySetting : AppCompatActivity() {

    /**
     * The activity itself, used as the Context for dialogs, inflaters, intents and service calls;
     * every such use happens in onCreate or later.
     */
    private var context: Context = this
    /**
     * The single in-memory copy of the settings; each edit changes it and then saves the whole
     * object, so what is stored matches the last change made here.
     */
    private lateinit var gallerySetting: GallerySetting
    private lateinit var preferenceDataBase: PreferenceDataBase
    private lateinit var slideShowSwitch: SwitchCompat
    private lateinit var selectAnimationLayout: LinearLayout
    private lateinit var animationNameTv: TextView
    private lateinit var animationDurationLayout: LinearLayout
    private lateinit var animationDurationTv: TextView
    private lateinit var displayOrderLayout: LinearLayout
    private lateinit var displayOrderTv: TextView
    private lateinit var welroZaSwitch: SwitchCompat
    private lateinit var wallpaperChangeDurationLayout: LinearLayout
    private lateinit var wallpaperChangeDurationTv: TextView
    private lateinit var wallpaperChangeOrderLayout: LinearLayout
    private lateinit var wallpaperChangeOrderTv: TextView
    private lateinit var frameSettingLayout: LinearLayout
    private lateinit var blurLayout: LinearLayout
    private lateinit var toolbar : Toolbar

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        // Needs setContentView to have run first, which onCreate does before calling this;
        // otherwise the lookups find no views.
        slideShowSwitch = findViewById(R.id.checkBoxEnableDisableCallGallary)
        selectAnimationLayout = findViewById(R.id.selectAnimationLayout)
        animationNameTv = findViewById(R.id.animationNameTv)
        animationDurationLayout = findViewById(R.id.animationDurationLayout)
        animationDurationTv = findViewById(R.id.animationDurationTv)
        displayOrderLayout = findViewById(R.id.displayOrderLayout)
        displayOrderTv = findViewById(R.id.displayOrderTv)
        welroZaSwitch = findViewById(R.id.checkBoxEnableDisableWelroZa)
        wallpaperChangeDurationLayout = findViewById(R.id.wallPapaerChangeDurationLayout)
        wallpaperChangeDurationTv = findViewById(R.id.wallpaperChangeDurationTv)
        wallpaperChangeOrderLayout = findViewById(R.id.wallpaperChangeOrderLayout)
        wallpaperChangeOrderTv = findViewById(R.id.wallPaperChangeOrderTv)
        frameSettingLayout = findViewById(R.id.frameSettingLayout)
        blurLayout = findViewById(R.id.blurLayout)


        selectAnimationLayout.setOnClickListener { showAnimationDialog() }

        // Both duration rows open the same dialog; it tells them apart by the id of the clicked
        // view.
        animationDurationLayout.setOnClickListener { showAnimationDurationDialog(it) }
        wallpaperChangeDurationLayout.setOnClickListener { showAnimationDurationDialog(it) }

        // Likewise, both order rows share one dialog and branch on the clicked view's id.
        displayOrderLayout.setOnClickListener { showDisplayOrderDialog(it) }
        wallpaperChangeOrderLayout.setOnClickListener { showDisplayOrderDialog(it) }

        // This also fires when refreshSettings sets isChecked from the stored flag and the state
        // changes, so opening the screen with a flag on saves the setting again and starts the
        // service.
        slideShowSwitch.setOnCheckedChangeListener { _, onSlideShow ->
            gallerySetting.slideShowEnabled = onSlideShow
            preferenceDataBase.saveGallerySetting(gallerySetting)

            // Start while either feature is on, stop only when both are off: slideshow off with
            // wallpaper change on still starts the service.
            if (gallerySetting.slideShowEnabled || gallerySetting.welroZaEnabled) {
                ScreenOnOffWallPaperChangeService.startInBackground(context)
            } else {
                ScreenOnOffWallPaperChangeService.stopService(context)
            }

        }

        // Same start and stop rule as the slideshow switch, so turning either switch off leaves
        // the service running while the other is on.
        welroZaSwitch.setOnCheckedChangeListener { _, onWallpaperChange ->

            gallerySetting.welroZaEnabled = onWallpaperChange

            preferenceDataBase.saveGallerySetting(gallerySetting)

            if (gallerySetting.slideShowEnabled || gallerySetting.welroZaEnabled) {
                ScreenOnOffWallPaperChangeService.startInBackground(context)
            } else {
                ScreenOnOffWallPaperChangeService.stopService(context)
            }
        }

        // Frame and blur options are edited on their own screens; this screen only opens them and
        // plays the enter animation.
        frameSettingLayout.setOnClickListener {
            val intent = Intent(context, FrameSettingActivity::class.java)
            startActivity(intent)
            AppUtils.applyEnterAnimation(context)
        }

        blurLayout.setOnClickListener {
            val intent = Intent(context, ActivityBlurSetting::class.java)
            startActivity(intent)
            AppUtils.applyEnterAnimation(context)
        }
    }

    @SuppressLint("InflateParams")
    private fun showAnimationDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The same list layout serves the animation dialog and the order dialog; only the
        // adapter's strings differ.
        val dialogView = inflater.inflate(R.layout.dialog_gallery_animation_type, null)
        dialogBuilder.setCancelable(true)

        val dialogListView = dialogView.findViewById<ListView>(R.id.dialog_list_view)

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        dialogListView.adapter = AnimationAdapter(IntervalOptions.animationNames(), context)
        // The chosen string is shown, stored as animationName and saved, and the dialog closes;
        // cancelling it changes nothing.
        dialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val selectedItem = parent.getItemAtPosition(position) as String

            animationNameTv.text = selectedItem
            gallerySetting.animationName = selectedItem
            preferenceDataBase.saveGallerySetting(gallerySetting)

            dialog.dismiss()
        }
        dialog.show()
    }

    @SuppressLint("InflateParams")
    private fun showDisplayOrderDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_gallery_animation_type, null)
        dialogBuilder.setCancelable(true)

        val dialogListView = dialogView.findViewById<ListView>(R.id.dialog_list_view)

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        // Lists the display-order strings for both the display order and the wallpaper change
        // order.
        dialogListView.adapter = AnimationAdapter(IntervalOptions.displayOrders(), context)
        dialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val selectedItem = parent.getItemAtPosition(position) as String

            // The same dialog serves both the display order and the wallpaper change order
            if (view.id == R.id.displayOrderLayout) {
                gallerySetting.displayOrder = selectedItem
                displayOrderTv.text = selectedItem
            } else {
                // Reached for any other clicked view, which in this class is only
                // wallpaperChangeOrderLayout.
                wallpaperChangeOrderTv.text = selectedItem
                gallerySetting.wallpaperChangeOrder = selectedItem
            }

            preferenceDataBase.saveGallerySetting(gallerySetting)
            dialog.dismiss()
        }
        dialog.show()
    }

    @SuppressLint("InflateParams")
    private fun showAnimationDurationDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_gallary_anim_duration, null)
        dialogBuilder.setCancelable(true)
        val animationDurationEt: EditText = dialogView.findViewById(R.id.animationDurationEt)
        val doneBtn: Button = dialogView.findViewById(R.id.doneBtn)

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        doneBtn.setOnClickListener {
            // Empty input shows a toast and leaves the dialog open, so nothing is saved.
            if (animationDurationEt.text.toString().isEmpty()) {
                AppUtils.showToast(context, "Please fill the animation duration")
                return@setOnClickListener
            }
            try {
                if (view.id == R.id.animationDurationLayout) {
                    // toInt throws on text that is not a whole number or is out of Int range; the
                    // catch below then logs it, the field keeps its old value and the dialog stays
                    // open. An entry of "0" is stored as 5, "7" as 7.
                    gallerySetting.animationDuration = animationDurationEt.text.toString().toInt().toLong()
                    if (gallerySetting.animationDuration == 0L) gallerySetting.animationDuration = 5L
                    animationDurationTv.text = "${gallerySetting.animationDuration} sec "
                    preferenceDataBase.saveGallerySetting(gallerySetting)

                    dialog.dismiss()
                } else {
                    // Same parsing as above, but 0 falls back to 10 seconds, so "0" is saved as
                    // 10.
                    gallerySetting.wallpaperChangeDuration = animationDurationEt.text.toString().toInt()
                    if (gallerySetting.wallpaperChangeDuration == 0) gallerySetting.wallpaperChangeDuration = 10
                    wallpaperChangeDurationTv.text = "${gallerySetting.wallpaperChangeDuration} sec "
                    preferenceDataBase.saveGallerySetting(gallerySetting)

                    dialog.dismiss()
                }
            } catch (exception: Exception) {
                AppLogger.logException(exception)
            }
        }
        dialog.show()
    }

    /**
     * Copies the loaded setting into the switches and labels; the switch assignments can run their
     * listeners, as noted above.
     */
    private fun refreshSettings() {
        slideShowSwitch.isChecked = gallerySetting.slideShowEnabled
        welroZaSwitch.isChecked = gallerySetting.welroZaEnabled

        animationNameTv.text = "${gallerySetting.animationName}"
        animationDurationTv.text = "${gallerySetting.animationDuration} sec "
        wallpaperChangeDurationTv.text = "${gallerySetting.wallpaperChangeDuration} sec "
        displayOrderTv.text = gallerySetting.displayOrder
        wallpaperChangeOrderTv.text = gallerySetting.wallpaperChangeOrder
    }


    /**
     * Backs both list dialogs; each row is a single TextView holding one string, and clicks read
     * the string back by position.
     */
    private inner class AnimationAdapter(
            private var animationArrayList: Array<String>,
            context: Context,
    ) : BaseAdapter() {
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return animationArrayList.size
        }

        override fun getItem(position: Int): String {
            return animationArrayList[position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0; the click handlers use the position, not the id.
            return 0
        }

        override fun getView(
                position: Int, convertView: View?,
                parent: ViewGroup,
        ): View {
            val holder: ViewHolder
            val resultView: View

            // Inflate the layout.
            resultView = inflater.inflate(R.layout.list_row_gallery_animation_name, parent, false)

            holder = ViewHolder()
            holder.nameView = resultView.findViewById<View>(R.id.name) as TextView

            // Tag the result view with the ViewHolder.
            resultView.tag = holder

            // Bind the data with the holder.
            val currentItem = getItem(position)
            holder.nameView?.text = currentItem

            return resultView
        }

        private inner class ViewHolder {
            var nameView: TextView? = null
        }
    }

    override fun onBackPressed() {
        // Sets the result before finish so the caller receives 12.
        setResult(12)
        // When no main gallery instance exists, one is started so that going back does not simply
        // leave the app.
        if (ActivityMainGallery.getInstance() == null) {
            val intent = Intent(context, ActivityMainGallery::class.java)
            startActivity(intent)
        }
        finish()
        AppUtils.applyExitAnimation(context)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting)

        // The !! throws if no database instance is returned, and the screen cannot open.
        preferenceDataBase = PreferenceDataBase.getInstance(context)!!

        // On first use there is no stored setting, so defaults are saved at once; later reads of
        // getGallerySetting then find an object.
        if (preferenceDataBase.getGallerySetting() == null) {
            gallerySetting = GallerySetting()
            preferenceDataBase.saveGallerySetting(gallerySetting)
        } else {
            gallerySetting = preferenceDataBase.getGallerySetting()!!
        }
        // Order matters: gallerySetting must be set before initViews and refreshSettings, because
        // the listeners and labels read it.
        initViews()
        refreshSettings()
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onPause() {
        super.onPause()
        // Same rule as the switches: leaving this screen stops the service only when both are
        // off. Otherwise the wallpaper timer that onResume stopped starts again.
        if (gallerySetting.slideShowEnabled || gallerySetting.welroZaEnabled)
            // The timer that onResume stopped is handed back to the service to restart; with both
            // flags off the service is stopped instead.
            ScreenOnOffWallPaperChangeService.restartTimerIfRunning()
        else
            ScreenOnOffWallPaperChangeService.stopService(context)
    }

    override fun onResume() {
        super.onResume()
        // While this screen is shown, no wallpaper timer runs if the service exists; onPause
        // decides what happens once the screen is left.
        if (ScreenOnOffWallPaperChangeService.getInstance() != null) {
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        }

    }
}
