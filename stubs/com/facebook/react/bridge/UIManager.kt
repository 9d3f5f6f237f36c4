// Stand-in for React Native's UIManager: React Native's host can't run here. React gives a view its
// tag as id, so a tag resolves to the current activity's view with that id.
package com.facebook.react.bridge

import android.view.View

class UIManager(private val context: ReactContext) {
  fun resolveView(reactTag: Int): View? = context.currentActivity?.findViewById(reactTag)
}
