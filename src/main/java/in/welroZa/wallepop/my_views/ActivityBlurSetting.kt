/*
 * Screen for turning wallpaper blur on or off and choosing a blur sampling value, with a live
 * preview on a bundled image. onCreate loads or creates the GallerySetting before initViews reads
 * it, and every change is saved straight back through PreferenceDataBase. onResume stops the
 * wallpaper service timer and redraws the preview, and onPause restarts that timer.
 */
package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import app.gallery.PreferenceDataBase
import app.utils.AppUtils
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService
import jp.wasabeef.blurry.Blurry
import model.GallerySetting

class ActivityBlurSetting : AppCompatActivity() {
    private val context: Context = this
    lateinit var mPreferenceDataBase: PreferenceDataBase
    lateinit var mGallerySetting: GallerySetting

    private lateinit var mCheckBoxEnableBlur: SwitchCompat
    private lateinit var mSeekBarBlurScale: AppCompatSeekBar
    private lateinit var mBlurryImageView: ImageView

    private fun initViews() {
        mCheckBoxEnableBlur = findViewById(R.id.checkBoxEnableBlur)
        mSeekBarBlurScale = findViewById(R.id.seekBarBlurScale)
        mBlurryImageView = findViewById(R.id.blurryImageView)
        // The listener below pushes values under 1 back to 1, so user-chosen scales fall in 1..15.
        mSeekBarBlurScale.max = 15
        // The change listener is not attached yet, so this initial value skips the minimum-of-1
        // check.
        mSeekBarBlurScale.progress = mGallerySetting.getBlurScale()

        // updateCheckBox runs after this is attached, so restoring a stored true fires it and
        // saves the same value again.
        mCheckBoxEnableBlur.setOnCheckedChangeListener { buttonView, isChecked ->
            mGallerySetting.setBlurEnabled(isChecked)
            mPreferenceDataBase.saveGallerySetting(mGallerySetting)
        }

        mSeekBarBlurScale.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The blur sampling must be at least 1
                if(progress<1){
                    // Setting progress re-enters onProgressChanged with 1, which passes the check,
                    // so this cannot loop.
                    seekBar.progress=1
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Saving and re-blurring happen once per drag gesture, not on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mGallerySetting.setBlurScale(1)
                mGallerySetting.setBlurScale(seekBar.progress)
                mPreferenceDataBase.saveGallerySetting(mGallerySetting)
                applyBlur(seekBar.progress)
            }

        })
    }

    private fun applyBlur(sample: Int) {
        // The preview always uses the bundled demo drawable, decoded again on each call.
        val original = BitmapFactory.decodeResource(resources, R.drawable.demo_wall_paper)
        // Radius stays at 10 while sampling downscales the bitmap before blurring, so a larger
        // sample gives a coarser preview, built off the main thread.
        Blurry.with(context)
            .radius(10)
            .sampling(sample)
            .async()
            .from(original)
            .into(mBlurryImageView)
    }

    private fun updateCheckBox() {
        mCheckBoxEnableBlur.isChecked = mGallerySetting.isBlurEnabled()
    }

    override fun onBackPressed() {
        AppUtils.applyExitAnimation(context)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blur_setting)
        mPreferenceDataBase = PreferenceDataBase.getInstance(context)!!
        if (mPreferenceDataBase.getGallerySetting() == null) {
            mGallerySetting = GallerySetting()
            // Saving the default on first launch means later reads find a stored setting.
            mPreferenceDataBase.saveGallerySetting(mGallerySetting)
        } else {
            mGallerySetting = mPreferenceDataBase.getGallerySetting()!!
        }
        initViews()
        updateCheckBox()
    }

    override fun onPause() {
        ScreenOnOffWallPaperChangeService.restartTimerIfRunning()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The service may not be running, in which case there is no timer to stop.
        if (ScreenOnOffWallPaperChangeService.getInstance() != null) {
            ScreenOnOffWallPaperChangeService.getInstance()?.stopWallpaperTimer()
        }
        // Redraws the preview from the stored scale each time the screen comes back into view.
        applyBlur(mGallerySetting.getBlurScale())

    }
}
