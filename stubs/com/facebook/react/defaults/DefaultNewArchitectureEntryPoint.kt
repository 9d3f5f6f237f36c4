// Stand-in for React Native's DefaultNewArchitectureEntryPoint: there is no renderer here.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
