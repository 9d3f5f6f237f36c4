/*
 * Hosts the React root component in a light-mode, edge-to-edge window with transparent system
 * bars. Creation and each new intent run the same push handling: clear a rejected push intent, set
 * or clear the lock-screen flags for call pushes, then record delivery and tell JavaScript a
 * notification was opened. Resume and pause report foreground state to AppVisibility.
 */
package com.ralvenor

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the forced light mode applies while the activity is being
    // created.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    // Passes null instead of savedInstanceState, so no saved state is restored into the React
    // host.
    super.onCreate(null)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    @Suppress("DEPRECATION")
    window.apply {
      statusBarColor = Color.TRANSPARENT
      navigationBarColor = Color.TRANSPARENT
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        isStatusBarContrastEnforced = false
        isNavigationBarContrastEnforced = false
      }
    }
    JPushBootstrap.clearRejectedPushIntent(this, intent)
    applyNotificationLaunchFlags(intent)
    markPushLaunchDelivered(intent)
  }

  override fun getMainComponentName(): String = "RalveNor"

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    JPushBootstrap.clearRejectedPushIntent(this, intent)
    // setIntent makes getIntent return the new intent, which onResume then reads.
    setIntent(intent)
    applyNotificationLaunchFlags(intent)
    markPushLaunchDelivered(intent)
  }

  override fun onResume() {
    super.onResume()
    JPushBootstrap.clearRejectedPushIntent(this, intent)
    AppVisibility.markResumed()
  }

  override fun onPause() {
    AppVisibility.markPaused()
    super.onPause()
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable the Fabric Renderer.
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )

  /**
   * Lock-screen flags are set only while the launching call push is still fresh and not
   * invalidated; otherwise they are cleared.
   */
  private fun applyNotificationLaunchFlags(intent: Intent) {
    val push = NotificationIntentNormalizer.fromIntent(intent)
    // An expired call has its notification cancelled and its data cleared. Because isExpired is
    // true, the flags below are then cleared as well.
    if (push?.isCall == true && push.isExpired()) {
      QuliaoNotificationChannels.cancelCall(this, push.route, push.signalId)
      NotificationIntentNormalizer.clear(intent)
    }

    val showCallOverLockScreen =
      push?.isCall == true &&
        !push.isExpired() &&
        !JPushEventStore.isCallInvalidated(this, push.route, push.signalId)

    // API 27 and later use the activity methods, with keep-screen-on still set as a window flag.
    // The return skips the legacy branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(showCallOverLockScreen)
      setTurnScreenOn(showCallOverLockScreen)
      if (showCallOverLockScreen) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
      return
    }

    @Suppress("DEPRECATION")
    if (showCallOverLockScreen) {
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      )
    } else {
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      )
    }
  }

  private fun markPushLaunchDelivered(intent: Intent) {
    val push = NotificationIntentNormalizer.fromIntent(intent) ?: return
    // Delivery is recorded only for calls with a non-blank signal ID that have not been
    // invalidated. The opened event is emitted for any push the intent yields.
    if (push.isCall && push.signalId.isNotBlank()) {
      if (!JPushEventStore.isCallInvalidated(this, push.route, push.signalId)) {
        JPushEventStore.markCallDelivered(this, push.route, push.signalId)
      }
    }
    JPushModule.emitNotificationOpened()
  }
}
