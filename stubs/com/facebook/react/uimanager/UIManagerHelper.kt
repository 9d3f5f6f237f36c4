// Stand-in for React Native's UIManagerHelper: React Native's host can't run here.
package com.facebook.react.uimanager

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager

object UIManagerHelper {
  fun getUIManagerForReactTag(context: ReactContext, @Suppress("UNUSED_PARAMETER") reactTag: Int): UIManager? =
    UIManager(context)
}
