/*
 * Posts one transfer notification under a fixed ID, so each call to show replaces the previous
 * notification rather than adding another.
 */
package ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The notification shown while recordings come over from a recorder: the device and the file count.
 */
object TransferNotifier {
    private const val CHANNEL_ID = "record_transfer"
    private const val NOTIFICATION_ID = 1001

    fun show(context: Context, deviceTitle: String, fileCount: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel that already exists keeps the
        // existing one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "录音传输", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(deviceTitle)
            .setContentText("正在传输 $fileCount 个录音文件")
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
