/*
 * Creates the React host lazily from the autolinked packages plus the app's own native packages,
 * and restores push state at startup before loading the React Native native entry point.
 */
package com.ralvenor

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * lazy builds the host once, on the first read of reactHost, when applicationContext is already
   * available.
   */
  private val hostDelegate = lazy {
    val context: Context = applicationContext
    // The app's own packages are appended after the autolinked PackageList ones.
    val packages = PackageList(this).packages.apply {
      add(ScanImagePackage())
      add(VoiceMessagePackage())
      add(SoundEffectsPackage())
      add(AppInfoPackage())
      add(ImageEditPackage())
      add(LocalePackage())
      add(JPushPackage())
      add(ChatFilePackage())
      add(ChatStoragePackage())
      add(KeyboardInsetsPackage())
      add(MediaCachePackage())
      add(MeetingScreenRecordingPackage())
      add(MeetingScreenSharePackage())
      add(TextSelectionPackage())
      add(VideoThumbnailPackage())
    }

    DefaultReactHost.getDefaultReactHost(context, packages)
  }

  override val reactHost: ReactHost
    get() = hostDelegate.value

  override fun onCreate() {
    super.onCreate()
    // Push state is restored before React Native loads, so it is in place before any module
    // starts.
    JPushBootstrap.restore(this)
    // If you opted-in for the New Architecture, we load the native entry point for this app.
    loadReactNative(this)
  }
}
