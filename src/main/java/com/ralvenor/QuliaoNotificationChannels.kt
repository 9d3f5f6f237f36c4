/*
 * Posts app notifications for incoming pushes on two high-importance channels, one for messages
 * and one for calls. show is the entry point: it checks that push is enabled, that the push
 * matches the session, that posting is permitted and that the call is still valid, then ensures
 * the channels exist and builds a notification whose tap reopens MainActivity. For calls it also
 * adds a full-screen intent, a timeout, a short wake lock and a direct launch attempt.
 * notificationId gives one stable id per signal or message, so dismissCall and cancelCall remove
 * exactly what show posted, and cancelCall records the invalidation that later show calls and the
 * delayed launch fallback check.
 */
package com.ralvenor

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

object QuliaoNotificationChannels {
  /**
   * A channel is only created when its id is missing, so changed sound or vibration settings take
   * effect only under a new id.
   */
  const val MESSAGE_CHANNEL_ID = "quliao_messages_v9"
  const val CALL_CHANNEL_ID = "quliao_calls_v8"

  /**
   * Does nothing below API 26, where channels do not exist; otherwise it creates each channel only
   * if missing, so repeated calls are harmless.
   */
  fun ensure(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    createChannel(context, manager, MESSAGE_CHANNEL_ID, "趣聊消息", "聊天消息提醒", call = false)
    createChannel(context, manager, CALL_CHANNEL_ID, "趣聊来电", "语音和视频通话提醒", call = true)
  }

  fun show(context: Context, push: NormalizedPush, source: String): Boolean {
    if (!JPushBootstrap.isPushEnabled(context)) return false
    // A push whose source starts with jpush must match the current session; any other source
    // instead has the current session attached to its extras, and a failure there also drops the
    // push.
    if (source.startsWith("jpush")) {
      if (!JPushBootstrap.matchesCurrentSession(context, push, true)) return false
    } else if (!JPushBootstrap.attachCurrentSession(context, push.extras)) {
      return false
    }
    if (!canPost(context)) return false
    if (push.isCall && (push.signalId.isBlank() || push.isExpired())) {
      // A late or malformed call push is treated as a cancellation so it cannot
      // resurrect a call after the caller already moved on.
      if (push.signalId.isNotBlank()) cancelCall(context, push.route, push.signalId)
      return false
    }
    // Checked after the expiry test so that a call already cancelled through cancelCall is not
    // shown again when a duplicate push arrives.
    if (push.isCall && JPushEventStore.isCallInvalidated(context, push.route, push.signalId)) return false
    ensure(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The same id serves as the PendingIntent request code, so each notification keeps its own
    // pending intent and FLAG_UPDATE_CURRENT only refreshes extras when the same signal or message
    // is posted again.
    val id = notificationId(push)
    val launch = launchIntent(context, push)
    val pending = PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val channel = if (push.isCall) CALL_CHANNEL_ID else MESSAGE_CHANNEL_ID
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(context, channel)
    else @Suppress("DEPRECATION") Notification.Builder(context)
    val body = push.body.ifBlank { if (push.isCall) "你有一个新的通话邀请" else "你有一条新消息" }
    // Call notifications are ongoing and not auto-cancelled on tap; they go away through
    // dismissCall, cancelCall or, from API 26, the timeout set below.
    builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
      .setContentTitle(push.title.ifBlank { "趣聊" })
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setAutoCancel(!push.isCall)
      .setOngoing(push.isCall)
      .setCategory(if (push.isCall) Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
      .setPriority(Notification.PRIORITY_MAX)
      .setVisibility(if (push.isCall) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE)
      .setWhen(System.currentTimeMillis())
      .setShowWhen(true)
      .setColor(0xFF07C160.toInt())
      .setOnlyAlertOnce(false)
    // Before channels existed, sound, vibration and lights come from the notification defaults
    // instead of a channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) @Suppress("DEPRECATION") builder.setDefaults(Notification.DEFAULT_ALL)
    val canFullscreen = push.isCall && canUseFullScreenIntent(manager)
    if (push.isCall && canFullscreen) builder.setFullScreenIntent(pending, true)
    if (push.isCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Example: a call expiring 30 s from now gets 30000 ms; one expiring in 2 minutes is capped
      // at 45000 (60000 for IncomingGroupCall); one whose expiry has just passed is raised to 1000
      // ms; with no expiry the cap is used.
      val maxCallTimeout = if (push.route == "IncomingGroupCall") 60000L else 45000L
      val timeout = if (push.expiresAtMillis > 0L) {
        (push.expiresAtMillis - System.currentTimeMillis()).coerceIn(1000L, maxCallTimeout)
      } else maxCallTimeout
      builder.setTimeoutAfter(timeout)
    }
    // Posted before waking the device and launching, so the notification exists even if the launch
    // attempts fail.
    @Suppress("DEPRECATION") manager.notify(id, builder.build())
    if (push.isCall) {
      wake(context)
      // The direct launch is only attempted when a full-screen intent is permitted.
      if (canFullscreen) launchCall(context, launch, pending, push)
    }
    return true
  }

  fun cancelCall(context: Context, route: String, signalId: String) {
    // Builds a push with blank title and body that carries only the route and the signal made from
    // signalId, so dismissCall can derive the notification id from it.
    val push = NormalizedPush(route, "", "", JSONObjectBuilder.signal(signalId))
    dismissCall(context, push)
    // show and the delayed fallback in launchCall both consult this record, so later duplicates of
    // this call are suppressed.
    JPushEventStore.invalidateCall(context, route, signalId)
  }

  fun dismissCall(context: Context, push: NormalizedPush) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId(push))
  }

  fun launchIntent(context: Context, push: NormalizedPush): Intent =
    Intent(context, MainActivity::class.java).apply {
      action = "com.ralvenor.PUSH_OPEN"
      // NEW_TASK lets the intent start from a non-activity context; SINGLE_TOP with CLEAR_TOP
      // reuses an existing MainActivity instead of stacking another.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("quliao_route", push.route)
      putExtra("quliao_payload", push.extras.toString())
      // The source is tagged jpush for every push, whatever source it arrived from.
      putExtra("quliao_source", "jpush")
    }

  /**
   * Keys on the signal id first, then the message id, then the whole extras string. The hash is
   * masked to a non-negative value and reduced into 2000..101999, so distinct keys can share an
   * id.
   */
  fun notificationId(push: NormalizedPush): Int {
    val stable = when {
      push.signalId.isNotBlank() -> "${push.route}:signal:${push.signalId}"
      push.messageId.isNotBlank() -> "${push.route}:message:${push.messageId}"
      else -> "${push.route}:${push.extras}"
    }.hashCode().and(0x7fffffff)
    return 2000 + stable % 100000
  }

  private fun canPost(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  /**
   * Before API 34 full-screen intents need no runtime grant; from 34 the NotificationManager
   * reports whether they are allowed.
   */
  private fun canUseFullScreenIntent(manager: NotificationManager): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()

  @RequiresApi(Build.VERSION_CODES.O)
  private fun createChannel(context: Context, manager: NotificationManager, id: String, name: String, description: String, call: Boolean) {
    val existing = manager.getNotificationChannel(id)
    if (existing != null) return
    val attrs = AudioAttributes.Builder()
      .setUsage(if (call) AudioAttributes.USAGE_NOTIFICATION_RINGTONE else AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    // Sounds come from the app's raw resources, addressed by an android.resource URI built from
    // the package name and resource id.
    val sound = if (call) Uri.parse("android.resource://${context.packageName}/${R.raw.call_ring}")
    else Uri.parse("android.resource://${context.packageName}/${R.raw.message_notify}")
    NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
      this.description = description
      lockscreenVisibility = if (call) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE
      enableVibration(true)
      // No initial delay, then two 260 ms pulses separated by a 120 ms pause.
      vibrationPattern = longArrayOf(0L, 260L, 120L, 260L)
      setSound(sound, attrs)
      setShowBadge(true)
      manager.createNotificationChannel(this)
    }
  }

  /**
   * The partial wake lock keeps the CPU running for at most 8 seconds while the call launch
   * proceeds and then times out on its own; failures are ignored so the posted notification is
   * unaffected.
   */
  private fun wake(context: Context) {
    try {
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      @Suppress("DEPRECATION")
      power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalveNor:JPushIncomingCall").acquire(8000L)
    } catch (e: Exception) {
    }
  }

  private fun launchCall(context: Context, intent: Intent, pending: PendingIntent, push: NormalizedPush) {
    if (!JPushBootstrap.isPushEnabled(context)) return
    if (push.isExpired()) return
    var overlayLaunched = false
    try {
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      // The overlay is only tried when the screen is interactive and unlocked;
      // otherwise the activity is started directly.
      if (power.isInteractive && !keyguard.isKeyguardLocked) {
        overlayLaunched = ColorOsIncomingCallOverlay.launchIfAllowed(context, intent, push)
        if (!overlayLaunched) pending.send()
      } else {
        context.startActivity(intent)
      }
    } catch (e: Exception) {
    }
    // The thread reads overlayLaunched only after the immediate attempt above has finished, since
    // that attempt runs synchronously before start.
    Thread {
      try {
        Thread.sleep(700L)
        // Fall back to the pending intent unless the call was already
        // delivered, expired or invalidated in the meantime.
        if (!overlayLaunched &&
          JPushBootstrap.isPushEnabled(context) &&
          !JPushEventStore.callDelivered(context, push.route, push.signalId) &&
          !push.isExpired() &&
          !JPushEventStore.isCallInvalidated(context, push.route, push.signalId)
        ) pending.send()
      } catch (e: Exception) {
      }
    }.start()
  }
}
