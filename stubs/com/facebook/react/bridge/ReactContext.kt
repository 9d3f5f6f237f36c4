// Stand-in for React Native's ReactContext: React Native's host can't run here. Events sent to
// JavaScript are kept in emittedEvents, where a test or run reads what JavaScript would receive.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set
  val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val emitter =
    object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        emittedEvents.add(eventName to data)
      }
    }

  /**
   * This stub always returns true, whereas React Native's ReactContext reports whether a live
   * React instance is attached.
   */
  fun hasActiveReactInstance(): Boolean = true

  /**
   * Every interface gets the same recording emitter cast to it, so any JavaScriptModule other than
   * RCTDeviceEventEmitter throws ClassCastException. React Native instead returns a proxy for the
   * requested module.
   */
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.remove(listener)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause(activity: Activity) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
    lifecycleEventListeners.forEach { it.onHostDestroy() }
  }

  fun onNewIntent(intent: Intent) = activityEventListeners.forEach { it.onNewIntent(intent) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
