/*
 * Wraps one normalized push with typed views over its merged extras. These views are used to tell
 * call pushes apart from others and to check whether a call has expired.
 */
package com.ralvenor

import org.json.JSONObject

data class NormalizedPush(
  val route: String,
  val title: String,
  val body: String,
  val extras: JSONObject
) {
  val messageId: String
    get() = extras.optString("message_id", "")

  val signalId: String
    get() = extras.optString("signal_id", "")

  val isCall: Boolean
    get() = route == "IncomingCall" || route == "IncomingGroupCall"

  val expiresAtMillis: Long
    get() = NotificationIntentNormalizer.callExpiryMillis(
      extras.opt("expires_at_ms"),
      extras.opt("expired_at")
    )

  /**
   * An expiry of 0 means no timestamp could be parsed, so such a push never counts as expired.
   */
  fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
    val expiry = expiresAtMillis
    return expiry > 0L && expiry <= nowMillis
  }
}
