package com.ralvenor

import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityStartsEdgeToEdgeInLightModeWithEveryModule() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val window = controller.get().window
    println("Native modules registered by the React host: " + host().nativeModules.keys.sorted())

    assertEquals(
      setOf(
        "ScanImageModule", "VoiceMessageModule", "LocaleModule", "JPushModule", "ChatFileModule",
        "ChatStorageModule", "KeyboardInsetsModule", "MediaCacheModule", "MeetingScreenRecordingModule",
        "MeetingScreenShareModule", "TextSelectionModule", "VideoThumbnailModule",
      ),
      host().nativeModules.keys,
    )
    assertFalse(window.decorFitsSystemWindows())
    assertEquals(Color.TRANSPARENT, window.statusBarColor)
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)
    assertFalse(window.isNavigationBarContrastEnforced)
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    assertTrue(AppVisibility.isForeground())
    controller.pause()
    assertFalse(AppVisibility.isForeground())
  }
}
