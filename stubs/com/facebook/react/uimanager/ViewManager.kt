// Stand-in for React Native's ViewManager: React Native's host can't run here.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
