package com.ralvenor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * ColorOS devices let an app that may draw overlays start the call screen directly over other
 * apps. Elsewhere, or when starting fails, the caller sends the pending intent instead.
 */
object ColorOsIncomingCallOverlay {
  private val COLOR_OS_MANUFACTURERS = setOf("oppo", "realme", "oneplus")

  fun launchIfAllowed(context: Context, intent: Intent, push: NormalizedPush): Boolean {
    if (Build.MANUFACTURER.orEmpty().lowercase() !in COLOR_OS_MANUFACTURERS) return false
    if (!Settings.canDrawOverlays(context)) return false
    return try {
      context.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
  }
}
