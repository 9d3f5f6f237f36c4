package com.ralvenor

/**
 * Whether MainActivity is resumed. MainActivity's onResume and onPause drive it.
 */
object AppVisibility {
  @Volatile private var foreground = false

  fun markResumed() {
    foreground = true
  }

  fun markPaused() {
    foreground = false
  }

  fun isForeground(): Boolean = foreground
}
