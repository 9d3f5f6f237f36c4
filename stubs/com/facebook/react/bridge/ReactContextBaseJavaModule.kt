// Stand-in for React Native's ReactContextBaseJavaModule: React Native's host can't run here.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() = Unit
}
