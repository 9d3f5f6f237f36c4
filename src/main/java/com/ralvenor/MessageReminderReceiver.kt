/*
 * Posts a high-priority reminder notification when the broadcast arrives. The notification is
 * built entirely from the intent's string extras, with defaults for any that are missing or blank.
 * On Android 8.0 and later it registers the channel first. It then builds a tap action that opens
 * MainActivity with the route and payload under the quliao_ keys that NotificationIntentNormalizer
 * reads. The notification is posted under an ID derived from the reminder ID, so the same reminder
 * firing again replaces its earlier notification.
 */
package com.ralvenor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build

class MessageReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "消息提醒" }
    val body = intent.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { "你设置的消息提醒时间到了" }
    val route = intent.getStringExtra(EXTRA_ROUTE).orEmpty().ifBlank { "Main" }
    val payload = intent.getStringExtra(EXTRA_PAYLOAD).orEmpty().ifBlank { "{}" }
    val reminderId = intent.getStringExtra(EXTRA_REMINDER_ID).orEmpty()
    // Masking the sign bit keeps the hash non-negative, so the ID falls between 120000 and 219999.
    // An absent reminder ID hashes to 0 and gives 120000, and different IDs can land on the same
    // number and replace each other.
    val notificationId = (reminderId.hashCode() and 0x7fffffff) % 100000 + 120000
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel =
        NotificationChannel(
          CHANNEL_ID,
          "消息提醒",
          NotificationManager.IMPORTANCE_HIGH
        ).apply {
          description = "定时提醒查看聊天消息"
          enableVibration(true)
          // Values are in milliseconds: no delay, vibrate 260, pause 120, vibrate 260.
          vibrationPattern = longArrayOf(0L, 260L, 120L, 260L)
        }
      manager.createNotificationChannel(channel)
    }

    val launchIntent =
      Intent(context, MainActivity::class.java).apply {
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        putExtra("quliao_route", route)
        putExtra("quliao_payload", payload)
      }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Using the notification ID as the request code gives each reminder its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes the route and payload extras when the same ID fires again.
    val contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, flags)
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
      }

    builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .setWhen(System.currentTimeMillis())
      .setShowWhen(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setPriority(Notification.PRIORITY_MAX)
      .setDefaults(Notification.DEFAULT_ALL)
      .setColor(Color.rgb(7, 193, 96))

    manager.notify(notificationId, builder.build())
  }

  companion object {
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_TITLE = "reminder_title"
    const val EXTRA_BODY = "reminder_body"
    const val EXTRA_ROUTE = "reminder_route"
    const val EXTRA_PAYLOAD = "reminder_payload"

    /**
     * Recreating a channel that already exists does not change its importance or vibration, so new
     * channel settings only take effect under a different ID.
     */
    const val CHANNEL_ID = "quliao_message_reminders_v1"
  }
}
