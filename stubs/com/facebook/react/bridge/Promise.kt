// Stand-in for React Native's Promise: React Native's host can't run here; JavaScript's side (or a
// test) implements it.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)

  fun reject(code: String, throwable: Throwable?)
}
