/*
 * Turns JPush SDK callbacks into app behaviour. Each callback first checks that push is enabled
 * and that the payload matches the current session. Call pushes with no signal id or past their
 * expiry are dropped, and their notification is cancelled. In the foreground, pushes go to
 * JPushModule. In the background, a call is shown only after JPushEventStore.claimCall succeeds.
 * Because the notification and VoIP paths claim the same route and signal id key, at most one of
 * them shows a given call within two minutes.
 */
package com.ralvenor

import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.api.VoipDataMessage

class JPushMessageReceiver : cn.jpush.android.service.JPushMessageReceiver() {
  override fun onRegister(context: Context, registrationId: String) {
    if (!JPushBootstrap.isPushEnabled(context)) return

    // The id is stored before it is emitted, so it is readable from the store by the time
    // listeners hear of it.
    JPushEventStore.saveRegistrationId(context, registrationId)
    JPushModule.emitRegistration(registrationId)
  }

  override fun isNeedShowNotification(
    context: Context,
    message: NotificationMessage,
    source: String
  ): Boolean {
    // Foreground pushes are never shown here; onNotifyMessageArrived forwards them to JPushModule.
    if (!JPushBootstrap.isPushEnabled(context) || AppVisibility.isForeground()) return false

    val push = NotificationIntentNormalizer.fromMessage(message)
    if (!JPushBootstrap.matchesCurrentSession(context, push, strict = true)) return false

    if (push.isCall) {
      // Every call push returns false here. A live call is shown by the app's own notification in
      // onNotifyMessageArrived, while an expired or id-less call only has its existing
      // notification cancelled.
      if (push.signalId.isNotBlank() && !push.isExpired()) return false
      if (push.signalId.isNotBlank()) {
        QuliaoNotificationChannels.cancelCall(context, push.route, push.signalId)
      }
      return false
    }

    // Falls back to the SDK message id. If both ids are blank, claimMessage returns true, so the
    // notification is shown without deduplication.
    val messageId = push.messageId.ifBlank { message.msgId.orEmpty() }
    return JPushEventStore.claimMessage(context, messageId, "jpush-notification")
  }

  override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
    if (!JPushBootstrap.isPushEnabled(context)) return

    val push = NotificationIntentNormalizer.fromMessage(message)
    if (!JPushBootstrap.matchesCurrentSession(context, push, strict = true)) return
    // Stale or id-less calls stop here even in the foreground, so JPushModule never receives them.
    if (push.isCall && (push.signalId.isBlank() || push.isExpired())) {
      if (push.signalId.isNotBlank()) {
        QuliaoNotificationChannels.cancelCall(context, push.route, push.signalId)
      }
      return
    }

    if (AppVisibility.isForeground()) {
      JPushModule.emitForegroundPush(push)
      return
    }

    // Non-call pushes in the background take no action here. For calls, claimCall is refused if
    // the VoIP path already claimed this route and signal id within 120 s, or if the call was
    // invalidated.
    if (push.isCall &&
      JPushEventStore.claimCall(context, push.route, push.signalId, "jpush-notification")
    ) {
      QuliaoNotificationChannels.show(context, push, "jpush-arrived")
    }
  }

  override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
    if (!JPushBootstrap.isPushEnabled(context)) return

    val push = NotificationIntentNormalizer.fromMessage(message)
    if (!JPushBootstrap.matchesCurrentSession(context, push, strict = true)) return
    if (push.isCall && (push.signalId.isBlank() || push.isExpired())) {
      if (push.signalId.isNotBlank()) {
        QuliaoNotificationChannels.cancelCall(context, push.route, push.signalId)
      }
      return
    }
    // An invalidated call does not open the app, while non-call pushes always launch.
    if (push.isCall && JPushEventStore.isCallInvalidated(context, push.route, push.signalId)) return
    val intent = QuliaoNotificationChannels.launchIntent(context, push)

    context.startActivity(intent)
  }

  override fun onVoipMessage(context: Context, message: VoipDataMessage) {
    if (!JPushBootstrap.isPushEnabled(context)) return

    val push = NotificationIntentNormalizer.fromIntent(
      Intent().apply {
        putExtra("voip_extraData", message.extraData ?: "")
        putExtra("message_id", message.messageId ?: "")
      }
    )
    // A null result from fromIntent means there is no usable push, and the message is ignored.
    if (push == null) return
    if (!JPushBootstrap.matchesCurrentSession(context, push, strict = true)) return
    if (push.isCall && (push.signalId.isBlank() || push.isExpired())) {
      if (push.signalId.isNotBlank()) {
        QuliaoNotificationChannels.cancelCall(context, push.route, push.signalId)
      }
      return
    }

    if (AppVisibility.isForeground()) {
      JPushModule.emitForegroundPush(push)
      return
    }

    // The source tag differs, but the key matches the notification path, so whichever of the two
    // paths claims first shows the call.
    if (push.isCall &&
      JPushEventStore.claimCall(context, push.route, push.signalId, "jpush-voip")
    ) {
      QuliaoNotificationChannels.show(context, push, "jpush-voip")
    }
  }
}
