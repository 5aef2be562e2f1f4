/*
 * Receives Firebase Cloud Messaging messages, turns a non-empty data payload into a WallpaperItem
 * and posts it as a notification. onMessageReceived parses the map and calls showNotification only
 * when parsing gave an item, and any exception is printed and dropped. showNotification builds an
 * intent that opens the gallery activity, adding an http source as the "web" extra when there is
 * one. It wraps that intent in a PendingIntent, downloads a bitmap for the big-picture style and
 * posts the notification on the channel named by a resource, using a fixed ID.
 */
package `in`.welroZa.wallepop.app_utility

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.utils.AppLogger
import app.utils.AppUtils
import app.utils.WallpaperItem
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import `in`.welroZa.wallepop.R
import `in`.welroZa.wallepop.my_views.ActivityMainGallery

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.from)

        try {
            var item: WallpaperItem? = null
            if (remoteMessage.data.isNotEmpty()) {
                // The data map goes through Gson toJson and then fromJson to become a WallpaperItem; an empty
                // map leaves item null and nothing is shown.
                item = Gson().fromJson(Gson().toJson(remoteMessage.data), WallpaperItem::class.java)
            }

            remoteMessage.notification
            if (item != null) {
                AppLogger.errorWithClass(
                    "Notification : " + Gson().toJson(item),
                    MyFirebaseMessagingService::class.java
                )
                showNotification(item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showNotification(
        item: WallpaperItem
    ) {
        val intent = Intent(this, ActivityMainGallery::class.java)

        // Only sources beginning with http are attached, so the activity gets the "web" extra just
        // for web addresses and opens without it otherwise.
        if (item.source != null && item.source!!.startsWith("http")) {
            intent.putExtra("web", item.source)
        }

        // If the gallery activity is already in the task, the activities above it are closed and
        // that instance receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT makes the intent usable once; FLAG_CANCEL_CURRENT replaces an earlier one, so
        // each message's tap carries its own extras. Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_ONE_SHOT) or PendingIntent.FLAG_CANCEL_CURRENT
        )

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The image address is taken from the category field, and the "" + prefix turns a null
        // category into the text "null" rather than passing null.
        val bmp =
            AppUtils.downloadBitmap("" + item.category)

        AppUtils.downloadBitmap("" + item.description)

        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notifiaction)
                .setContentTitle(item.title)
                .setContentText(item.author)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        // When the download gives null, the notification keeps only its title and text, with no
        // big picture.
        if (bmp != null) {
            notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(
                            bmp
                        )
                )
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every message does not reset the channel, because an existing
            // channel ID keeps its current importance and sound.
            val channel = NotificationChannel(
                    channelId,
                    "",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
