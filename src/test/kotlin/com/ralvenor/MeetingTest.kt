/*
 * Covers meeting screen recording and screen sharing, both of which need a MediaProjection granted
 * through the system consent dialog. consent fakes that dialog's result: a proxy IMediaProjection
 * whose start captures the system callback, so that calling systemCallback.onStop later plays the
 * system ending the projection. grantProjectionTo answers the pending consent request and then
 * runs the projection service that the module started; recording runs in its own started service,
 * which the test also creates and starts by hand. The TRTCCloud instance's capture streams, muted
 * streams, encoder parameters and audio-mixing fields are read to see what the share module set.
 */
package com.ralvenor

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val application = shadowOf(RuntimeEnvironment.getApplication())
  /**
   * Built on first use; tests touch it before starting a module so that the consent request has an
   * activity.
   */
  private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
  /**
   * Set by the proxy's start handler to the callback the projection was started with.
   */
  private var systemCallback: IMediaProjectionCallback? = null

  /** What the system's consent dialog returns: an intent carrying the granted projection. */
  private fun consent(): Intent {
    val binder = Binder()
    // asBinder returns the binder, start stores the callback, and the validity checks answer true.
    // equals and hashCode use identity, and every other method returns 0, false or null according
    // to its return type, because a proxy that returns null for a primitive return type throws.
    val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { proxy, method, args ->
      when (method.name) {
        "asBinder" -> binder
        "start" -> null.also { systemCallback = args[0] as IMediaProjectionCallback }
        "isValid", "canProjectVideo", "canProjectAudio" -> true
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        else -> if (method.returnType == Int::class.javaPrimitiveType) 0 else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
      }
    } as IMediaProjection
    // Attaching the proxy as the binder's local interface makes queryLocalInterface return it
    // directly instead of going through a remote call.
    binder.attachInterface(projection, "android.media.projection.IMediaProjection")
    // The binder travels in the extra under which the platform reads the granted projection.
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
  }

  /** The audio service's part: it accepts the playback-capture policy that the projection allows. */
  private fun grantPlaybackCapture() {
    // Reflectively gets the AudioManager's IAudioService through its private static getService.
    val getService = android.media.AudioManager::class.java.getDeclaredMethod("getService").apply { isAccessible = true }
    val service = getService.invoke(null)
    // Every call except registerAudioPolicy goes through to the real service, with an empty array
    // standing in for null arguments; registerAudioPolicy instead returns a non-null policy id.
    val accepting = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(android.media.IAudioService::class.java)) { _, method, args ->
      if (method.name == "registerAudioPolicy") "playback-capture" else method.invoke(service, *(args ?: emptyArray()))
    }
    // Writing the proxy into the static sService field makes later AudioManager calls in this
    // process go through it.
    android.media.AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, accepting)
  }

  private fun answerConsent(result: Int, data: Intent?) {
    // Takes the oldest pending startActivityForResult and delivers the given result code and data
    // to the activity.
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, result, data)
  }

  private fun <T : Service> runStartedService(type: Class<T>): ServiceController<T> {
    // nextStartedService consumes the intent, so each started service can be run only once through
    // this helper.
    val intent = application.nextStartedService
    assertEquals(type.name, intent.component?.className)
    // Creates the service with that intent, delivers start command id 1 and idles the main looper
    // so posted callbacks run.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).also { shadowOf(Looper.getMainLooper()).idle() }
  }

  private fun grantProjectionTo(owner: String) {
    answerConsent(Activity.RESULT_OK, consent())
    // peek leaves the intent queued for runStartedService, and the owner extra tells recording and
    // sharing apart.
    assertEquals(owner, application.peekNextStartedService().getStringExtra("owner"))
    runStartedService(MeetingProjectionService::class.java)
  }

  @Test
  fun recordingStartsThroughConsentAndStopsWithItsFile() {
    activity
    val recording = module<MeetingScreenRecordingModule>()
    // Cancelling consent rejects with PERMISSION_DENIED.
    val denied = call { recording.start(12.9, it) }
    answerConsent(Activity.RESULT_CANCELED, null)
    assertEquals("SCREEN_RECORDING_PERMISSION_DENIED", denied.rejected())

    val ended = call { recording.start(12.9, it) }
    grantProjectionTo("recording")
    // The projection ends before the recording service has run, so that service fails to start.
    systemCallback!!.onStop()
    shadowOf(Looper.getMainLooper()).idle()
    val failedService = runStartedService(MeetingScreenRecordingService::class.java)
    assertEquals("SCREEN_RECORDING_START_FAILED", ended.rejected())
    failedService.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    val errors = events("MeetingScreenRecordingState").map { it.asMap()["error"] }
    // The only error state emitted is PERMISSION_REQUIRED.
    assertEquals(listOf("SCREEN_RECORDING_PERMISSION_REQUIRED"), errors.filterNotNull())

    val started = call { recording.start(12.9, it) }
    grantProjectionTo("recording")
    val outputPath = application.peekNextStartedService().getStringExtra("output_path")!!
    // Meeting id 12.9 is stored under directory 12, so the fraction is dropped.
    assertTrue(outputPath, outputPath.contains("/meeting_recordings/12/recording_"))
    val service = runStartedService(MeetingScreenRecordingService::class.java)
    // start resolves true only once the recording service has run.
    assertEquals(true, started.resolved())
    assertEquals(true, call { recording.isRecording(it) }.resolved())
    assertEquals("SCREEN_RECORDING_ALREADY_ACTIVE", call { recording.start(3.0, it) }.rejected())

    // Stands in for the recorder's output so that stop has a file size to report.
    File(outputPath).writeBytes(ByteArray(4_096))
    val stopped = call { recording.stop(it) }
    // stop sends the running service another intent, which the test delivers as start command 2.
    service.withIntent(application.nextStartedService).startCommand(0, 2)
    val result = stopped.resolved().asMap()
    assertEquals(outputPath, result["path"])
    assertEquals(4_096.0, result["fileSize"])
    assertTrue(result["duration"] as Double >= 1.0)
    assertEquals(false, call { recording.isRecording(it) }.resolved())
    // The projection session is cleared once recording stops.
    assertNull(MeetingProjectionSession.current())
    assertEquals("stopped", events("MeetingScreenRecordingState").last().asMap()["state"])
  }

  @Test
  fun recordingFilesAreListedWithTheirMetadataAndDeleted() {
    val recording = module<MeetingScreenRecordingModule>()
    val file = File(context.filesDir, "meeting_recordings/5/recording_1.mp4").apply {
      parentFile!!.mkdirs()
      writeBytes(ByteArray(100))
    }
    // An empty file, together with recording_3 whose metadata read throws, is left out of the
    // listing, so only recording_1 appears.
    File(context.filesDir, "meeting_recordings/5/recording_2.mp4").createNewFile()
    val unfinished = File(context.filesDir, "meeting_recordings/5/recording_3.mp4").apply { writeBytes(ByteArray(50)) }
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unfinished.absolutePath), IllegalArgumentException("moov atom not found"))
    assertEquals(true, call { recording.saveMetadata(file.path, "{\"meetingTitle\":\"Weekly\",\"participantCount\":4}", it) }.resolved())
    call { recording.saveMetadata(file.path, "{\"meetingNo\":\"M-1\"}", it) }.resolved()

    val listed = (call { recording.listFiles(5.0, it) }.resolved() as List<*>).single().asMap()
    assertEquals(file.path, listed["path"])
    assertEquals("Weekly", listed["meetingTitle"])
    assertEquals("M-1", listed["meetingNo"])
    assertEquals(4, listed["participantCount"])
    // The meeting id is taken from the directory name and returned as a Double.
    assertEquals(5.0, listed["meetingId"])
    assertEquals(1, (call { recording.listAllFiles(it) }.resolved() as List<*>).size)

    assertEquals(true, call { recording.deleteFile(file.path, it) }.resolved())
    // Deleting removes both the mp4 file and its recording_1.json sidecar.
    assertFalse(file.exists() || File(file.parentFile, "recording_1.json").exists())
    // This path string begins with the recordings directory name but lies in a sibling directory,
    // so deleting it is rejected.
    val outside = File(context.filesDir, "meeting_recordings_old/x.mp4").path
    assertEquals("SCREEN_RECORDING_INVALID_PATH", call { recording.deleteFile(outside, it) }.rejected())
  }

  @Test
  fun screenShareFeedsTheSubStreamUntilStoppedOrEnded() {
    activity
    val share = module<MeetingScreenShareModule>()
    val cloud = TRTCCloud.sharedInstance(context)
    val sub = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB
    // The system-audio toggle rejects while no share is active.
    assertEquals("MEETING_SCREEN_SHARE_NOT_ACTIVE", call { share.setSystemAudioEnabled(true, it) }.rejected())

    val started = call { share.start(it) }
    grantProjectionTo("sharing")
    assertEquals(true, started.resolved().asMap()["sharing"])
    // The sub stream is switched to custom capture and unmuted, with a 15 fps encoder.
    assertTrue(sub in cloud.customCaptureStreams)
    assertFalse(sub in cloud.mutedStreams)
    assertEquals(15, cloud.subStreamEncoderParam?.videoFps)
    assertEquals(true, call { share.isSharing(it) }.resolved())
    // Installs the accepting audio service first, so that registering the playback-capture policy
    // succeeds.
    grantPlaybackCapture()
    assertEquals(true, call { share.setSystemAudioEnabled(true, it) }.resolved().asMap()["systemAudioEnabled"])
    assertTrue(cloud.externalAudioMixing)
    // Mixed frames arrive on another thread, so the test polls for up to 5 seconds.
    val deadline = System.currentTimeMillis() + 5_000
    while (cloud.mixedAudioFrames == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertTrue(cloud.mixedAudioFrames > 0)

    // Stopping the share undoes every step: the capture stream is gone, the sub stream is muted,
    // mixing is off and the projection session is cleared.
    assertEquals(true, call { share.stop(it) }.resolved())
    assertFalse(sub in cloud.customCaptureStreams)
    assertTrue(sub in cloud.mutedStreams)
    assertFalse(cloud.externalAudioMixing)
    assertNull(MeetingProjectionSession.current())
    assertEquals(false, call { share.getState(it) }.resolved().asMap()["sharing"])

    val again = call { share.start(it) }
    grantProjectionTo("sharing")
    again.resolved()
    // Counts events before the system stops the projection, so only the events that follow are
    // examined.
    events("MeetingScreenShareState").size.let { before ->
      systemCallback!!.onStop()
      shadowOf(Looper.getMainLooper()).idle()
      val ended = events("MeetingScreenShareState").drop(before).last().asMap()
      assertEquals("stopped", ended["state"])
      assertEquals(false, ended["sharing"])
    }
    assertNull(MeetingProjectionSession.current())
    assertFalse(sub in cloud.customCaptureStreams)
  }
}
