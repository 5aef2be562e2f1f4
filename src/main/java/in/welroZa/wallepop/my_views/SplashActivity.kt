package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.utils.AppLogger
import app.utils.AppUtils
import `in`.welroZa.wallepop.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class SplashActivity : AppCompatActivity()
{

    val appContext : Context = this
    private var splashJob : Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // For Animation

        try{
            // A failure to set the window animation is logged, and the splash continues.
            window.attributes.windowAnimations = R.style.DialogAnimation_2
        }
        catch (e : Exception){
            AppLogger.logException(e)
        }


        // This waits 1000 ms without blocking the main thread, then opens the gallery and closes
        // the splash. onDestroy cancels the wait, so a splash left early opens nothing.
        splashJob = GlobalScope.launch(Dispatchers.Main) {

            delay(1000)

            startActivity(Intent(appContext, ActivityMainGallery::class.java))

            finish()

            // The enter animation is applied after finish so it covers the switch to the gallery.
            AppUtils.applyEnterAnimation(appContext)

        }


    }

    override fun onDestroy() {
        splashJob?.cancel()
        super.onDestroy()
    }

}
