// Stand-in for React Native's ReactActivityDelegate: React Native's host can't run here.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost
}
