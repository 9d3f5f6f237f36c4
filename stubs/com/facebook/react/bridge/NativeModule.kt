// Stand-in for React Native's NativeModule: React Native's host can't run here.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
