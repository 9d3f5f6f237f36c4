// Stand-in for React Native's generated PackageList: this app has no autolinked packages.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
