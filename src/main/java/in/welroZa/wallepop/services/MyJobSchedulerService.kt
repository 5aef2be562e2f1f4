/*
 * JobService run by the periodic job from AppUtils.scheduleWallpaperChange. Each start reloads the
 * gallery and then starts the wallpaper change service on an IO coroutine, and it reports the job
 * finished without a retry.
 */
package `in`.welroZa.wallepop.services

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Build
import app.gallery.GalleryDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MyJobSchedulerService: JobService() {
    val context: Context = this

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            GalleryDatabase.loadAll(context)
            // start your service
            ScreenOnOffWallPaperChangeService.start(context);
            jobFinished(jobParameters, false);
        }
        // Returning true tells the system work continues after return, so the coroutine must call
        // jobFinished.
        return true;
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // false: a job stopped early is not retried.
        return false;
    }


}
