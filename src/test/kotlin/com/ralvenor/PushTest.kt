/*
 * Tests the JPush module and its message receiver under Robolectric. Each test starts signed in as
 * user "7" with token "tok-1", with notification permission granted and the app marked paused, so
 * incoming pushes count as background arrivals. Notification extras carry the route, signal id,
 * session user and token, and an expiry one minute ahead; a call push for another token or past
 * its expiry posts nothing. Calls and messages are claimed once across the "js", "jpush" and
 * "voip" sources, and opened notifications reach MainActivity through
 * NotificationIntentNormalizer. Posted notifications are read back from the shadow
 * NotificationManager.
 */
package com.ralvenor

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.api.VoipDataMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val push by lazy { module<JPushModule>() }
  /**
   * Its callbacks are invoked directly rather than through broadcasts.
   */
  private val receiver = JPushMessageReceiver()
  /**
   * A getter, so each read reflects the notifications posted so far.
   */
  private val notifications get() =
    shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

  @Before
  fun signIn() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Sets the background state that the notification decisions below depend on.
    AppVisibility.markPaused()
    assertEquals(true, call { push.initialize("7", "tok-1", it) }.resolved())
  }

  /**
   * Extra pairs override the defaults, e.g. a stale token id or a past expiry.
   */
  private fun message(route: String, signalId: String, vararg extra: Pair<String, Any>) = NotificationMessage().apply {
    notificationExtras = JSONObject(
      mapOf(
        "route" to route, "signal_id" to signalId, "quliao_user_id" to "7", "quliao_token_id" to "tok-1",
        "expires_at_ms" to System.currentTimeMillis() + 60_000,
      ) + extra,
    ).toString()
    notificationTitle = "Ann"
    notificationContent = "calling"
  }

  @Test
  fun initializeStartsTheSdkAndReportsIdAndDiagnostics() {
    val registrationId = call { push.getRegistrationId(it) }.resolved() as String
    assertTrue(registrationId.isNotBlank())
    // Delivers the registration as the SDK would; diagnostics and a single jpushRegistration event
    // then carry the id.
    receiver.onRegister(context, registrationId)
    val diagnostics = call { push.getDiagnostics(it) }.resolved().asMap()
    assertEquals(registrationId, diagnostics["registrationId"])
    assertEquals(true, diagnostics["connected"])
    assertEquals(false, diagnostics["pushStopped"])
    assertEquals(registrationId, events("jpushRegistration").single().asMap()["registrationId"])
    // A blank token rejects initialize, and an empty user id rejects resumePush.
    assertEquals("JPUSH_INIT_FAILED", call { push.initialize("7", " ", it) }.rejected())
    assertEquals("JPUSH_RESUME_FAILED", call { push.resumePush("", "tok-1", it) }.rejected())
  }

  @Test
  fun onlyTheCurrentSessionStopsPush() {
    // Launched from a push launch intent, the activity carries the quliao_route extra.
    val launch = QuliaoNotificationChannels.launchIntent(context, NormalizedPush("Chat", "t", "b", JSONObject()))
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // Claims call s1, so the call's invalidation can be checked after stopping push.
    assertEquals(true, call { push.claimCall("IncomingCall", "s1", "js", it) }.resolved())

    // A stale token or another user's id leaves push enabled and the activity intent untouched.
    assertEquals(false, call { push.stopPush("7", "stale", it) }.resolved())
    assertEquals(false, call { push.stopPush("8", "tok-1", it) }.resolved())
    assertTrue(JPushBootstrap.isPushEnabled(context))
    assertTrue(activity.intent.hasExtra("quliao_route"))

    // The matching session disables push, invalidates the claimed call, strips the route from the
    // activity's intent and reports pushStopped.
    assertEquals(true, call { push.stopPush("7", "tok-1", it) }.resolved())
    assertFalse(JPushBootstrap.isPushEnabled(context))
    assertEquals(true, call { push.isCallInvalidated("IncomingCall", "s1", it) }.resolved())
    assertNull(NotificationIntentNormalizer.fromIntent(activity.intent))
    assertEquals(true, call { push.getDiagnostics(it) }.resolved().asMap()["pushStopped"])
  }

  @Test
  fun secondClaimWithinTwoMinutesIsRefused() {
    assertEquals(true, call { push.claimMessage("m1", "js", it) }.resolved())
    // The second claim of the same id is refused whatever its source.
    assertEquals(false, call { push.claimMessage("m1", "jpush", it) }.resolved())
    assertEquals(true, call { push.claimCall("IncomingCall", "s1", "js", it) }.resolved())
    assertEquals(false, call { push.claimCall("IncomingCall", "s1", "voip", it) }.resolved())
    assertEquals(false, call { push.isCallInvalidated("IncomingCall", "s2", it) }.resolved())
    call { push.invalidateCall("IncomingCall", "s2", it) }.resolved()
    assertEquals(true, call { push.isCallInvalidated("IncomingCall", "s2", it) }.resolved())
    // An invalidated call can no longer be claimed.
    assertEquals(false, call { push.claimCall("IncomingCall", "s2", "js", it) }.resolved())
  }

  @Test
  fun acknowledgeAndInvalidateRemoveTheCallNotification() {
    receiver.onNotifyMessageArrived(context, message("IncomingCall", "s1"))
    assertEquals(1, notifications.size)
    // Acknowledging the call cancels its notification.
    call { push.acknowledgeCall("IncomingCall", "s1", it) }.resolved()
    assertEquals(0, notifications.size)

    receiver.onNotifyMessageArrived(context, message("IncomingCall", "s2"))
    assertEquals(1, notifications.size)
    call { push.invalidateCall("IncomingCall", "s2", it) }.resolved()
    assertEquals(0, notifications.size)
    // A VoIP message for the already invalidated s2 posts nothing.
    receiver.onVoipMessage(context, VoipDataMessage().apply { extraData = message("IncomingCall", "s2").notificationExtras })
    assertEquals(0, notifications.size)
  }

  @Test
  fun incomingPushesPostOneCallInBackgroundAndGoToJsInForeground() {
    receiver.onNotifyMessageArrived(context, message("IncomingCall", "s1"))
    // The same call arriving both as a notification and over VoIP posts a single notification, on
    // the call channel.
    receiver.onVoipMessage(context, VoipDataMessage().apply { extraData = message("IncomingCall", "s1").notificationExtras })
    assertEquals(QuliaoNotificationChannels.CALL_CHANNEL_ID, notifications.single().channelId)

    // An expired push and one for token "tok-0" post nothing, so the count stays at 1.
    receiver.onNotifyMessageArrived(context, message("IncomingCall", "s2", "expires_at_ms" to System.currentTimeMillis() - 1_000))
    receiver.onNotifyMessageArrived(context, message("IncomingCall", "s3", "quliao_token_id" to "tok-0"))
    assertEquals(1, notifications.size)
    // The receiver answers false for a call route.
    assertFalse(receiver.isNeedShowNotification(context, message("IncomingCall", "s4"), "jpush"))
    assertTrue(receiver.isNeedShowNotification(context, message("Chat", "", "message_id" to "m1"), "jpush"))
    // A chat message may be shown once; asking again for m1 returns false.
    assertFalse(receiver.isNeedShowNotification(context, message("Chat", "", "message_id" to "m1"), "jpush"))

    // In the foreground, a chat push becomes a jpushForegroundPush event with the raw extras as
    // its payload string, and no notification is to be shown.
    AppVisibility.markResumed()
    receiver.onNotifyMessageArrived(context, message("Chat", "", "message_id" to "m2"))
    val event = events("jpushForegroundPush").single().asMap()
    assertEquals("Chat", event["route"])
    assertEquals("m2", JSONObject(event["payload"] as String).getString("message_id"))
    assertFalse(receiver.isNeedShowNotification(context, message("Chat", "", "message_id" to "m3"), "jpush"))
    // Puts back the paused state that signIn set.
    AppVisibility.markPaused()
  }

  @Test
  fun openedCallStartsMainActivityWhichMarksItDelivered() {
    // Opening a call notification starts MainActivity with the PUSH_OPEN action.
    receiver.onNotifyMessageOpened(context, message("IncomingCall", "s1"))
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertEquals("com.ralvenor.PUSH_OPEN", started.action)

    // Launching with that intent marks the call delivered, keeps the screen on and emits one
    // opened event.
    val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
    assertTrue(JPushEventStore.callDelivered(context, "IncomingCall", "s1"))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals(1, events("jpushNotificationOpened").size)

    // The same intent, but for user "8", is ignored by the normalizer.
    val stale = Intent(started).putExtra("quliao_user_id", "8")
    val other = Robolectric.buildActivity(MainActivity::class.java, stale).setup().get()
    assertNull(NotificationIntentNormalizer.fromIntent(other.intent))
  }

  @Test
  fun messageReminderBroadcastPostsItsNotification() {
    context.sendBroadcast(
      Intent(context, MessageReminderReceiver::class.java)
        .putExtra(MessageReminderReceiver.EXTRA_REMINDER_ID, "r1")
        .putExtra(MessageReminderReceiver.EXTRA_TITLE, "Standup")
        .putExtra(MessageReminderReceiver.EXTRA_BODY, "Read the thread")
        .putExtra(MessageReminderReceiver.EXTRA_ROUTE, "Chat")
        .putExtra(MessageReminderReceiver.EXTRA_PAYLOAD, "{\"peer\":\"42\"}"),
    )
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val notification = notifications.single()
    assertEquals("Standup", shadowOf(notification).contentTitle)
    assertEquals("Read the thread", shadowOf(notification).contentText)
    // The notification's content intent normalizes back to the route and the payload's peer.
    val launch = shadowOf(notification.contentIntent).savedIntent
    assertEquals("Chat", NotificationIntentNormalizer.fromIntent(launch)?.route)
    assertEquals("42", NotificationIntentNormalizer.fromIntent(launch)?.extras?.getString("peer"))
  }

  @Test
  fun authorisedSessionSurvivesARestart() {
    // Clears the in-memory token so that the strict session match fails.
    JPushBootstrap::class.java.getDeclaredField("currentToken").apply { isAccessible = true }.set(JPushBootstrap, "")
    val call = NormalizedPush("IncomingCall", "", "", JSONObject(mapOf("quliao_user_id" to "7", "quliao_token_id" to "tok-1")))
    assertFalse(JPushBootstrap.matchesCurrentSession(context, call, strict = true))

    (RuntimeEnvironment.getApplication() as MainApplication).onCreate()
    assertTrue(JPushBootstrap.isPushEnabled(context))
    assertTrue(JPushBootstrap.matchesCurrentSession(context, call, strict = true))
  }

  @Test
  fun launchIntentsMergeEveryPayloadAndReadEveryExpiryForm() {
    // Encoded URL-safe, without wrapping or padding, for the quliao_payload_b64 extra.
    val payload = android.util.Base64.encodeToString(
      "{\"route\":\"IncomingGroupCall\",\"signal_id\":\"g1\",\"title\":\"late\"}".toByteArray(),
      android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
    )
    // Route and signal id come from the payload and the message id from the URI query. The title
    // extra "Team" wins over both the URI's "uri" and the payload's "late".
    val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("qchat://open?message_id=m9&title=uri"))
      .putExtra("title", "Team")
      .putExtra("quliao_payload_b64", payload)
    val push = NotificationIntentNormalizer.fromIntent(intent)!!
    assertEquals("IncomingGroupCall", push.route)
    assertEquals("g1", push.signalId)
    assertEquals("Team", push.title)
    assertEquals("m9", push.messageId)
    // An intent that has no push fields normalizes to null.
    assertNull(NotificationIntentNormalizer.fromIntent(Intent("other").putExtra("x", 1)))

    // expired_at is accepted as an ISO time with fraction and offset, a plain date-time or epoch
    // seconds. A time 60 seconds ahead is not expired, and text that cannot be parsed counts as
    // not expired.
    fun expired(value: Any) = NormalizedPush("IncomingCall", "", "", JSONObject().put("expired_at", value)).isExpired()
    assertTrue(expired("2020-01-02T03:04:05.123456+08:00"))
    assertTrue(expired("2020-01-02 03:04:05"))
    assertTrue(expired(1_600_000_000))
    assertFalse(expired(System.currentTimeMillis() / 1000 + 60))
    assertFalse(expired("soon"))
  }
}
