/*
 * Turns JPush notification messages and launch intents into NormalizedPush values by flattening
 * every payload source into one JSONObject. The sources are bundle extras, nested JSON strings, a
 * URL-safe base64 payload and URI query parameters. Merges only fill gaps, so the first source to
 * supply a non-blank key wins. clear strips the same keys from an intent, so calling it after
 * handling stops a reused intent from being normalized again. The object also parses call expiry
 * timestamps given as epoch seconds, epoch milliseconds or formatted date strings.
 */
package com.ralvenor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import cn.jpush.android.api.NotificationMessage
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object NotificationIntentNormalizer {
  fun clear(intent: Intent?) {
    if (intent == null) return
    listOf(
      "quliao_route",
      "quliao_payload",
      "quliao_payload_b64",
      "quliao_source",
      "n_extras",
      "voip_extraData",
      "message_id",
      "signal_id"
    ).forEach { intent.removeExtra(it) }
    // Only the push-specific action is reset; any other action is left in place.
    if (intent.action == "com.ralvenor.PUSH_OPEN") {
      intent.action = null
    }
    intent.data = null
  }

  fun fromMessage(message: NotificationMessage): NormalizedPush {
    val extras = parseJson(message.notificationExtras)
    return normalized(extras, message.notificationTitle.orEmpty(), message.notificationContent.orEmpty())
  }

  fun fromIntent(intent: Intent?): NormalizedPush? {
    if (intent == null) return null
    val hasKnownPayload =
      intent.action == "com.ralvenor.PUSH_OPEN" ||
        intent.data != null ||
        listOf(
          "quliao_route",
          "quliao_payload",
          "quliao_payload_b64",
          "n_extras",
          "voip_extraData",
          "message_id",
          "signal_id"
        )
          .any { intent.hasExtra(it) }
    // An intent with none of these markers is treated as an ordinary launch and yields null.
    if (!hasKnownPayload) return null
    val extras = JSONObject()
    // Bundle values go in first, so they take precedence over every nested source merged after
    // them.
    mergeBundle(extras, intent.extras)
    mergeJson(extras, extras.optString("n_extras", ""))
    mergeJson(extras, extras.optString("voip_extraData", ""))
    mergeJson(extras, extras.optString("quliao_payload", ""))
    decodePayload(extras, extras.optString("quliao_payload_b64", ""))
    mergeUri(extras, intent.data)
    // Passing the extras' own title and body means the default title applies when neither key is
    // present.
    return normalized(extras, extras.optString("title", ""), extras.optString("body", ""))
  }

  private fun normalized(
    extras: JSONObject,
    fallbackTitle: String,
    fallbackBody: String
  ): NormalizedPush {
    // For intents this second pass picks up keys the first pass exposed, such as a quliao_payload
    // string that was itself inside n_extras; for messages it is the only pass.
    mergeJson(extras, extras.optString("n_extras", ""))
    mergeJson(extras, extras.optString("voip_extraData", ""))
    mergeJson(extras, extras.optString("quliao_payload", ""))
    decodePayload(extras, extras.optString("quliao_payload_b64", ""))

    // quliao_route takes precedence over route, and a missing or blank value becomes Main.
    val route = extras.optString("quliao_route", extras.optString("route", "Main")).ifBlank { "Main" }
    val title = extras.optString("title", fallbackTitle).ifBlank { fallbackTitle.ifBlank { "趣聊" } }
    val body = extras.optString("body", fallbackBody).ifBlank { fallbackBody }
    return NormalizedPush(route, title, body, extras)
  }

  private fun parseJson(raw: String?): JSONObject =
    try {
      if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
    } catch (_: Exception) {
      JSONObject()
    }

  private fun mergeJson(target: JSONObject, raw: String?) {
    val source = parseJson(raw)
    for (key in source.keys()) {
      // A key that already holds a non-blank value is kept; a blank one is overwritten.
      if (!target.has(key) || target.optString(key).isBlank()) {
        target.put(key, source.opt(key))
      }
    }
  }

  private fun decodePayload(target: JSONObject, encoded: String?) {
    if (encoded.isNullOrBlank()) return
    try {
      // Restores padding that may have been stripped: a 10-character input gets two '=' and an
      // 8-character one gets none.
      val padding = "=".repeat((4 - encoded.length % 4) % 4)
      val decoded =
        Base64.decode(encoded + padding, Base64.URL_SAFE or Base64.NO_WRAP)
          .toString(Charset.forName("UTF-8"))
      mergeJson(target, decoded)
    } catch (_: Exception) {
      // An undecodable base64 payload is ignored.
    }
  }

  private fun mergeBundle(target: JSONObject, bundle: Bundle?) {
    if (bundle == null) return
    for (key in bundle.keySet()) {
      // Each value is stored as its string form, a null value as an empty string, and existing
      // keys are overwritten.
      target.put(key, bundle.get(key)?.toString().orEmpty())
    }
  }

  private fun mergeUri(target: JSONObject, uri: Uri?) {
    if (uri == null) return
    for (key in uri.queryParameterNames) {
      // Unlike mergeJson, a key that is already present is kept even when it is blank.
      if (!target.has(key)) target.put(key, uri.getQueryParameter(key).orEmpty())
    }
  }

  internal fun callExpiryMillis(explicitMillis: Any?, expiredAt: Any?): Long =
    timestampMillis(explicitMillis).takeIf { it > 0L } ?: timestampMillis(expiredAt)

  internal fun timestampMillis(value: Any?): Long {
    if (value == null || value == JSONObject.NULL) return 0L
    if (value is Number) return normalizeEpoch(value.toLong())

    val raw = value.toString().trim()
    if (raw.isBlank()) return 0L
    // Numeric strings follow the same seconds-or-milliseconds rule as numbers.
    raw.toLongOrNull()?.let { return normalizeEpoch(it) }

    // Trim fractional seconds to milliseconds so SimpleDateFormat can parse them.
    val normalized = raw.replace(Regex("(\\.\\d{3})\\d+"), "$1")
    listOf(
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd HH:mm:ss"
    ).forEach { pattern ->
      try {
        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
          isLenient = false
          // Strings matching the zone-less last pattern are read as UTC, and non-lenient parsing
          // rejects out-of-range fields.
          timeZone = TimeZone.getTimeZone("UTC")
        }
        // This return exits timestampMillis itself; a failed parse falls through to the next
        // pattern, and if all three fail the result is 0.
        formatter.parse(normalized)?.let { return it.time }
      } catch (_: Exception) {
        // Try the next supported format.
      }
    }
    return 0L
  }

  // Values that look like epoch seconds are converted to milliseconds.
  private fun normalizeEpoch(value: Long): Long =
    if (value in 1L until 10_000_000_000L) value * 1000L else value
}
