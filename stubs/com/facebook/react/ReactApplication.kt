// Stand-in for React Native's ReactApplication: React Native's host loads JNI libraries built for
// Android devices, so it can't run here; this keeps only what the app calls.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
