// Stand-in for React Native's Arguments and bridge maps, which are native maps built for Android
// devices. Here maps and arrays are plain readable collections.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun createArray(): WritableArray = WritableArray()
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) = set(key, value)

  fun putBoolean(key: String, value: Boolean) = set(key, value)

  fun putDouble(key: String, value: Double) = set(key, value)

  fun putInt(key: String, value: Int) = set(key, value)

  fun putMap(key: String, value: WritableMap?) = set(key, value)

  fun putArray(key: String, value: WritableArray?) = set(key, value)
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}
