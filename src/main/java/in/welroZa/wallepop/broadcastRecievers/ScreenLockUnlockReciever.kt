package `in`.welroZa.wallepop.broadcastRecievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import app.utils.AppLogger
import `in`.welroZa.wallepop.services.ScreenOnOffWallPaperChangeService

/**
 * Registered by ScreenOnOffWallPaperChangeService for screen on/off, unlock and call state, and in
 * the manifest for the alarm of AppUtils.scheduleWallpaperChange and boot, which start the service.
 */
class ScreenLockUnlockReciever : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.debugWithClass("Received " + intent.action, ScreenLockUnlockReciever::class.java)
        when (intent.action) {
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF -> {}
            Intent.ACTION_USER_PRESENT -> ScreenOnOffWallPaperChangeService.getInstance()?.onUnlock()
            TelephonyManager.ACTION_PHONE_STATE_CHANGED ->
                ScreenOnOffWallPaperChangeService.setCallState(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
            else -> ScreenOnOffWallPaperChangeService.startInBackground(context)
        }
    }
}
