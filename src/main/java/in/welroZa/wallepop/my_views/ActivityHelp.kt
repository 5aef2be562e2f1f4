package `in`.welroZa.wallepop.my_views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.utils.AppUtils
import `in`.welroZa.wallepop.R

/** Shows how to use the app; opened from the main gallery's help button. */
class ActivityHelp : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
    }

    override fun onBackPressed() {
        AppUtils.applyExitAnimation(this)
        finish()
    }
}
