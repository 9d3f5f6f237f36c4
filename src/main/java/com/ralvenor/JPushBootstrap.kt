package com.ralvenor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject

/**
 * The push session: the signed-in user and token that push belongs to. It is stored in
 * SharedPreferences so it survives a restart, and this process's current token is kept beside it.
 */
object JPushBootstrap {
  private const val PREFS = "jpush_bootstrap"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_USER_ID = "user_id"
  private const val KEY_TOKEN_ID = "token_id"

  @Volatile private var currentToken = ""

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun storedUser(context: Context) = prefs(context).getString(KEY_USER_ID, "").orEmpty()

  private fun storedToken(context: Context) = prefs(context).getString(KEY_TOKEN_ID, "").orEmpty()

  fun authorizeAndInitialize(context: Context, userId: String, tokenId: String) {
    require(userId.isNotBlank()) { "JPush user id is blank" }
    require(tokenId.isNotBlank()) { "JPush token id is blank" }
    prefs(context).edit()
      .putBoolean(KEY_ENABLED, true)
      .putString(KEY_USER_ID, userId)
      .putString(KEY_TOKEN_ID, tokenId)
      .commit()
    currentToken = tokenId
    QuliaoNotificationChannels.ensure(context)
    JPushInterface.init(context)
    if (JPushInterface.isPushStopped(context)) JPushInterface.resumePush(context)
  }

  /**
   * Only the stored user's current session may stop push; a stale token leaves it running.
   */
  fun stop(context: Context, userId: String, tokenId: String): Boolean {
    if (userId != storedUser(context)) return false
    if (!QuliaoSignalSessionGuard.shouldStopForUnauthorized(tokenId, currentToken, storedToken(context))) return false
    prefs(context).edit()
      .putBoolean(KEY_ENABLED, false)
      .remove(KEY_USER_ID)
      .remove(KEY_TOKEN_ID)
      .commit()
    currentToken = ""
    JPushEventStore.invalidateAllCalls(context)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    JPushInterface.stopPush(context)
    return true
  }

  /**
   * Runs at app start, before JavaScript, so an authorised session survives a process restart.
   */
  fun restore(context: Context) {
    currentToken = storedToken(context)
    if (prefs(context).getBoolean(KEY_ENABLED, false)) {
      QuliaoNotificationChannels.ensure(context)
      JPushInterface.init(context)
    }
  }

  fun isPushEnabled(context: Context): Boolean =
    prefs(context).getBoolean(KEY_ENABLED, false) && storedToken(context).isNotBlank()

  fun attachCurrentSession(context: Context, extras: JSONObject): Boolean {
    if (!isPushEnabled(context)) return false
    extras.put("quliao_user_id", storedUser(context))
    extras.put("quliao_token_id", storedToken(context))
    return true
  }

  fun matchesCurrentSession(context: Context, push: NormalizedPush, strict: Boolean = false): Boolean {
    if (!isPushEnabled(context)) return false
    val pushUser = push.extras.optString("quliao_user_id", "")
    if (pushUser.isNotBlank() && pushUser != storedUser(context)) return false
    if (!strict) return true
    return QuliaoSignalSessionGuard.isCurrent(
      push.extras.optString("quliao_token_id", ""),
      currentToken,
      storedToken(context),
    )
  }

  fun clearRejectedPushIntent(context: Context, intent: Intent?) {
    val push = NotificationIntentNormalizer.fromIntent(intent) ?: return
    if (!matchesCurrentSession(context, push)) NotificationIntentNormalizer.clear(intent)
  }
}
