/*
 * onCreate registers the receiver at runtime, arms a self-repeating Handler timer and publishes
 * the instance. onDestroy undoes all three and cancels the coroutine scope. Settings are read from
 * PreferenceDataBase again on each use, so a change applies at the next tick. The call state lives
 * in the companion, so the receiver can update it even when no instance exists. Wallpaper work
 * runs on the IO dispatcher inside a main-thread scope whose failures are only logged.
 */
package `in`.welroZa.wallepop.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import app.gallery.GalleryDatabase
import app.gallery.PreferenceDataBase
import app.utils.AppLogger
import app.utils.BitmapLoader
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.broadcastRecievers.ScreenLockUnlockReciever
import `in`.welroZa.wallepop.my_views.ActivityAfterUnlock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GalleryImage
import model.GallerySetting

/**
 * Runs while the slideshow or the wallpaper changer is on. While it runs, ScreenLockUnlockReciever
 * tells it of screen on/off, unlock and call state. On unlock it opens the slideshow; its timer
 * sets the next wallpaper-flagged image as home wallpaper and the next lock-flagged image as lock
 * wallpaper every wallpaperChangeDuration seconds.
 */
class ScreenOnOffWallPaperChangeService : Service() {

    private val receiver = ScreenLockUnlockReciever()
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. The handler logs the
     * exception instead of crashing.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        AppLogger.logException(e)
    })
    /**
     * Shared by home and lock so both advance together. A new instance starts again at 0.
     */
    private var changeCount = 0
    /**
     * Reschedules itself even when changing is off, so switching it on later works without
     * restarting the timer.
     */
    private val wallpaperTimer: Runnable = Runnable {
        if (setting().welroZaEnabled) {
            scope.launch { changeWallpapers() }
        }
        startWallpaperTimer()
    }

    /**
     * With nothing stored yet, GallerySetting's defaults apply, for example a 10-second period
     * with changing off.
     */
    private fun setting(): GallerySetting = PreferenceDataBase.getInstance(this)!!.getGallerySetting() ?: GallerySetting()

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        })
        startWallpaperTimer()
    }

    /**
     * From Android O a service started with startForegroundService must call startForeground soon
     * after, so the channel and notification are made on every start. START_STICKY asks the system
     * to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            startForeground(1, NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notifiaction)
                .setContentTitle(getString(R.string.app_name))
                .build())
        }
        // Only ActivityAfterUnlock.startWithGallery hands over a slideshow to open.
        intent?.getParcelableExtra<Intent>(EXTRA_ACTIVITY_INTENT)?.let { startActivity(it) }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(receiver)
        stopWallpaperTimer()
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    /**
     * Opens the slideshow with the gallery-flagged images, unless it is switched off or a call is
     * in progress.
     */
    fun onUnlock() {
        // Both ringing and off hook block the slideshow.
        if (!setting().slideShowEnabled || lastCallState != TelephonyManager.CALL_STATE_IDLE) return
        scope.launch {
            val images = ArrayList(GalleryDatabase.loadAll(this@ScreenOnOffWallPaperChangeService).filter { it.isGallerySelected })
            ActivityAfterUnlock.startWithGallery(this@ScreenOnOffWallPaperChangeService, images)
        }
    }

    private fun startWallpaperTimer() {
        timerHandler.removeCallbacks(wallpaperTimer)
        // Example: a duration of 10 posts the next tick 10 000 ms later. Removing the callback
        // first keeps only one tick pending.
        timerHandler.postDelayed(wallpaperTimer, setting().wallpaperChangeDuration * 1000L)
    }

    fun stopWallpaperTimer() {
        timerHandler.removeCallbacks(wallpaperTimer)
    }

    private suspend fun changeWallpapers() {
        val images = GalleryDatabase.loadAll(this)
        val random = setting().wallpaperChangeOrder.equals("Random", true)
        // Read and incremented on the main thread before the IO switch, so each tick gets its own
        // index.
        val index = changeCount++
        withContext(Dispatchers.IO) {
            setWallpaper(images.filter { it.isWallpaperSelected }, index, random, WallpaperManager.FLAG_SYSTEM)
            setWallpaper(images.filter { it.isLockScreenSelected }, index, random, WallpaperManager.FLAG_LOCK)
        }
    }

    /**
     * Stored order takes the images in turn; "Random" picks any of them.
     */
    private fun setWallpaper(images: List<GalleryImage>, index: Int, random: Boolean, which: Int) {
        if (images.isEmpty()) return
        // Example: 3 images and index 7 pick images[1]. Home and lock are filtered separately, so
        // lists of different sizes cycle at their own pace.
        val image = if (random) images.random() else images[index % images.size]
        val metrics = resources.displayMetrics
        // A null bitmap skips this wallpaper kind without error.
        val bitmap = BitmapLoader.decodeSampled(image.path, metrics.widthPixels, metrics.heightPixels) ?: return
        val wallpaperManager = WallpaperManager.getInstance(this)
        // Before Android N there is no separate lock wallpaper, so only the home image is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wallpaperManager.setBitmap(bitmap, null, true, which)
        } else if (which == WallpaperManager.FLAG_SYSTEM) {
            wallpaperManager.setBitmap(bitmap)
        }
    }

    companion object {
        private const val EXTRA_ACTIVITY_INTENT = "activityIntent"
        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
         * instance is alive.
         */
        private var instance: ScreenOnOffWallPaperChangeService? = null
        @Volatile
        private var lastCallState = TelephonyManager.CALL_STATE_IDLE

        fun getInstance() = instance

        /**
         * The last call state the phone reported: 0 idle, 1 ringing, 2 off hook.
         */
        fun getLastCallState() = lastCallState

        /**
         * Null or any other text, including EXTRA_STATE_IDLE, becomes idle.
         */
        fun setCallState(extraState: String?) {
            lastCallState = when (extraState) {
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                else -> TelephonyManager.CALL_STATE_IDLE
            }
        }

        fun start(context: Context) {
            context.startService(Intent(context, ScreenOnOffWallPaperChangeService::class.java))
        }

        /**
         * Starts the service as a foreground service where the system asks for one. activityIntent,
         * when given, is the slideshow the service opens.
         */
        fun startInBackground(context: Context, activityIntent: Intent? = null) {
            val intent = Intent(context, ScreenOnOffWallPaperChangeService::class.java)
                .putExtra(EXTRA_ACTIVITY_INTENT, activityIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, ScreenOnOffWallPaperChangeService::class.java))
        }

        fun restartTimerIfRunning() {
            // Does nothing when no instance is alive. Otherwise it restarts the wait, so a changed
            // duration counts from now.
            instance?.startWallpaperTimer()
        }
    }
}
