/*
 * Drives the device-facing modules under Robolectric shadows: voice recording and playback with
 * audio routing, barcode scanning of generated PNG images, the system language tag, keyboard
 * height taken from changes in display height, and text selection geometry on a live TextView. The
 * shadows have no real hardware, so the test writes bytes into the recorder's target file itself,
 * registers media info before playback, and installs a recorder whose stop throws. The keyboard
 * and selection tests build MainActivity first and idle the main looper so that work posted to it
 * has run before anything is asserted.
 */
package com.ralvenor

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun voiceMessagesRecordToM4aAndPlayBack() {
    val voice = module<VoiceMessageModule>()
    // Stopping before any recording has started rejects with VOICE_RECORD_EMPTY.
    assertEquals("VOICE_RECORD_EMPTY", call { voice.stopRecording(it) }.rejected())

    val uri = call { voice.startRecording(it) }.resolved() as String
    assertTrue(uri, Regex("file://.*/voice_messages/voice_\\d+\\.m4a").matches(uri))
    // The test writes 1200 bytes into the target file itself so that stopRecording has a size to
    // report.
    File(Uri.parse(uri).path!!).writeBytes(ByteArray(1_200))
    val recorded = call { voice.stopRecording(it) }.resolved().asMap()
    assertEquals(uri, recorded["uri"])
    // Even a stop that comes right after the start reports a duration of at least 1.
    assertTrue(recorded["duration"] as Double >= 1.0)
    assertEquals(1_200.0, recorded["size"])

    val cancelled = File(Uri.parse(call { voice.startRecording(it) }.resolved() as String).path!!)
    cancelled.writeBytes(ByteArray(10))
    // Cancelling resolves true and deletes the partly written file.
    assertEquals(true, call { voice.cancelRecording(it) }.resolved())
    assertFalse(cancelled.exists())

    val audio = context.getSystemService(AudioManager::class.java)
    val clip = Uri.fromFile(File(uri.removePrefix("file://")))
    // MediaInfo takes a 2000 ms duration and a preparation delay of 0, so the shadow player
    // prepares at once and play can resolve.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), ShadowMediaPlayer.MediaInfo(2_000, 0))
    assertEquals(true, call { voice.play(clip.toString(), true, it) }.resolved())
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    @Suppress("DEPRECATION") assertTrue(audio.isSpeakerphoneOn)
    call { voice.stopPlaying(it) }.resolved()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)

    var preparing: ShadowMediaPlayer? = null
    // Records the shadow of the player that play creates, so the test can fire that player's error
    // listener by hand.
    ShadowMediaPlayer.setCreateListener { _, shadow -> preparing = shadow }
    val unsupported = Uri.fromFile(File(context.cacheDir, "unsupported.m4a"))
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, unsupported), ShadowMediaPlayer.MediaInfo(2_000, -1))
    // Held unresolved; the rejection arrives only after the error listener has fired.
    val failed = call { voice.play(unsupported.toString(), false, it) }
    preparing!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
    assertEquals("VOICE_PLAY_FAILED", failed.rejected())
  }

  /** A device's recorder: stop() fails while no audio has been captured yet. */
  @Implements(MediaRecorder::class)
  class ShadowRecorderWithoutAudio : ShadowMediaRecorder() {
    /**
     * Stands in for a device whose recorder throws from stop because no audio was captured.
     */
    @Implementation override fun stop(): Unit = throw RuntimeException("stop failed.")
  }

  @Test
  @Config(shadows = [ShadowRecorderWithoutAudio::class])
  fun voiceRecordingStoppedBeforeAnyAudioFailsAndDropsItsFile() {
    val voice = module<VoiceMessageModule>()
    val file = File(Uri.parse(call { voice.startRecording(it) }.resolved() as String).path!!)
    file.writeBytes(ByteArray(10))
    // The stop failure has its own code, and the file written so far is deleted.
    assertEquals("VOICE_RECORD_STOP_FAILED", call { voice.stopRecording(it) }.rejected())
    assertFalse(file.exists())
  }

  private fun png(name: String, format: BarcodeFormat?, text: String = ""): String {
    val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 300, 300) }
    if (format != null) {
      val matrix = MultiFormatWriter().encode(text, format, 200, 200)
      graphics.color = Color.BLACK
      for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y]) graphics.fillRect(50 + x, 50 + y, 1, 1)
    }
    val file = File(context.filesDir, name)
    ImageIO.write(image, "png", file)
    return Uri.fromFile(file).toString()
  }

  @Test
  fun scanReadsQrAndDataMatrixImages() {
    val scan = module<ScanImageModule>()
    assertEquals("https://qchat.example/u/7", call { scan.scan(png("qr.png", BarcodeFormat.QR_CODE, "https://qchat.example/u/7"), it) }.resolved())
    assertEquals("DM-42", call { scan.scan(png("dm.png", BarcodeFormat.DATA_MATRIX, "DM-42"), it) }.resolved())
    // Both the blank image and a valid EAN-13 barcode resolve to NO_CODE, so this linear format is
    // not reported.
    assertEquals("NO_CODE", call { scan.scan(png("blank.png", null), it) }.rejected())
    assertEquals("NO_CODE", call { scan.scan(png("ean.png", BarcodeFormat.EAN_13, "5901234123457"), it) }.rejected())
    // A file that does not exist rejects with SCAN_FAILED, kept apart from NO_CODE.
    assertEquals("SCAN_FAILED", call { scan.scan(Uri.fromFile(File(context.filesDir, "none.png")).toString(), it) }.rejected())
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  fun languageIsTheSystemLanguageTag() {
    val locale = module<LocaleModule>()
    assertEquals("zh-CN", call { locale.getLanguageTag(it) }.resolved())
    assertEquals("zh-CN", locale.getConstants()["languageTag"])
  }

  @Test
  fun keyboardInsetsAreEmittedInDpWhileListened() {
    // The activity supplies the window whose decor view and display the keyboard module measures.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val keyboard = module<KeyboardInsetsModule>()
    val main = shadowOf(Looper.getMainLooper())
    // Once the looper idles, adding a listener emits an initial event with height 0 and not
    // visible.
    keyboard.addListener("keyboardInsetsChanged")
    main.idle()
    assertEquals(mapOf("height" to 0, "visible" to false), events("keyboardInsetsChanged").single())

    val decor = activity.window.decorView
    val display = shadowOf(ShadowDisplay.getDefaultDisplay())
    // The display is made shorter by half the root view's height, which plays the part of a
    // keyboard; dispatching a global layout makes the module measure again.
    val keyboardPx = decor.rootView.height / 2
    display.setHeight(decor.rootView.height - keyboardPx)
    decor.viewTreeObserver.dispatchOnGlobalLayout()
    // The expected dp is px / density, with density held at a minimum of 1 and the result
    // truncated; for example, a 1000 px root at density 1.5 gives 500 px, which becomes 333 dp.
    val heightDp = (keyboardPx / context.resources.displayMetrics.density.coerceAtLeast(1f)).toInt()
    assertEquals(mapOf("height" to heightDp, "visible" to true), events("keyboardInsetsChanged").last())
    // getKeyboardHeight returns the last measured height in dp.
    assertEquals(heightDp, call { keyboard.getKeyboardHeight(it) }.resolved())

    // Once its single listener is removed, the module stops emitting, so restoring the full height
    // adds no third event.
    keyboard.removeListeners(1)
    main.idle()
    display.setHeight(decor.rootView.height)
    decor.viewTreeObserver.dispatchOnGlobalLayout()
    assertEquals(2, events("keyboardInsetsChanged").size)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun textSelectionGeometryAndOffsetInDp() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val text = TextView(activity).apply {
      // The id that the module methods look the view up by.
      id = 4242
      text = "hello selection"
    }
    activity.findViewById<ViewGroup>(android.R.id.content).addView(text)
    shadowOf(Looper.getMainLooper()).idle()
    val selection = module<TextSelectionModule>()

    // Characters 2 to 5 of "hello selection".
    val geometry = call { selection.getSelectionGeometry(4242, 2, 5, it) }.resolved().asMap()
    val start = geometry["start"].asMap()
    val end = geometry["end"].asMap()
    assertTrue(end["x"] as Double > start["x"] as Double)
    assertTrue((geometry["rects"] as List<*>).isNotEmpty())
    // Passing the selection's start point back in gives offset 2, so both methods use the same
    // coordinate units.
    assertEquals(2, call { selection.getOffsetForPosition(4242, start["x"] as Double, start["y"] as Double, it) }.resolved())
    // An id with no matching view rejects.
    assertEquals("TEXT_SELECTION_GEOMETRY_FAILED", call { selection.getSelectionGeometry(999, 0, 1, it) }.rejected())
  }
}
