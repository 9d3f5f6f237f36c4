// Stand-in for React Native's ReactHost: React Native's host can't run here. It makes one
// ReactApplicationContext, asks every package for its modules, keeps them by name, and hands the
// activity's lifecycle to them as React Native would.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val reactContext = ReactApplicationContext(context)
  val currentReactContext: ReactContext get() = reactContext
  val nativeModules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  fun onHostResume(activity: Activity) = currentReactContext.onHostResume(activity)

  fun onHostPause(activity: Activity) = currentReactContext.onHostPause(activity)

  fun onHostDestroy(activity: Activity) = currentReactContext.onHostDestroy(activity)

  fun onNewIntent(intent: Intent) = currentReactContext.onNewIntent(intent)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    currentReactContext.onActivityResult(activity, requestCode, resultCode, data)
}
