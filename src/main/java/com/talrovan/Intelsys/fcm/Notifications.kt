/*
 * Posts the notification for a fence-left message, unless the user has turned notifications off in
 * prefs. It builds a PendingIntent that opens the overview screen for the alert and posts the
 * notification under the alert's id. On O and later a channel is created first; on earlier
 * versions a high priority is set instead.
 */
package com.talrovan.Intelsys.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.main.overviewActivityFromAlert
import java.util.Random

object Notifications {

    private val TAG = Notifications::class.java.simpleName
    private const val DEFAULT_NOTIFICATION_ID = 0

    /**
     * Show a notification for a fence message if it was successfully parsed
     */
    fun sendFenceNotification(context: Context, message: FenceFcmMessage) {
        if (prefs.isNotificationsEnabled) {
            // Used as the PendingIntent request code, in the range 0 to 99. Under
            // FLAG_UPDATE_CURRENT, a matching intent with the same code has its extras replaced.
            val randomNotificationID = Random().nextInt(100)
            val title = context.getString(R.string.notif_lock_fence_title)
            val text = context.getString(R.string.notif_leaving_lock_fence)
            val activityIntent = overviewActivityFromAlert(context, message.alertId)
            // Reuses an overview activity already on top of the task and clears any activities
            // above it, instead of stacking a new copy.
            activityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(context, randomNotificationID, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // The alert id serves as the notification id, so a repeat notice for the same alert
            // replaces the earlier one.
            sendNotification(context, title, text, pendingIntent, message.alertId, R.drawable.ic_notif_alert)
        } else Log.w(TAG, "Not showing notification because user has opted out of it client side")
    }

    private fun sendNotification(context: Context, title: String, body: String,
                                 pendingIntent: PendingIntent, notificationId: Int = DEFAULT_NOTIFICATION_ID,
                                 icon: Int) {
        val channelId = context.getString(R.string.config_default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setGroup(System.currentTimeMillis().toString())
                .setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels are required for every notification after Build.VERSION_CODES.O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    context.getString(R.string.config_default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH)
            // Creating a channel that already exists does not duplicate it, so this can run on
            // every post.
            notificationManager.createNotificationChannel(channel)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before O, priority stands in for channel importance.
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        }

        Log.d(TAG, "Sending notification")
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
