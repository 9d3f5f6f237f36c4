/*
 * Exposes screen sharing to React Native. It captures the screen through a MediaProjection and
 * sends the frames as the TRTC sub stream, with optional system audio mixed in. start() asks for
 * capture permission through the activity, and onActivityResult hands the grant to
 * MeetingProjectionService. The service's READY or ERROR broadcast then lets startWithProjection()
 * or rejectProjectionStart() settle the pending promise. The fields sharing, pendingStart and
 * acquiredProjection carry this state between calls, and at most one start can be pending; stop(),
 * invalidate() and the projection stop listener each take down the frame consumer, the sub stream
 * and audio capture.
 */
package com.ralvenor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef

class MeetingScreenShareModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Resolved lazily from TRTCCloud.sharedInstance, so every call here works on the SDK's shared
   * instance.
   */
  private val cloud: TRTCCloud by lazy { TRTCCloud.sharedInstance(reactContext) }
  /**
   * Its state callback forwards each audio on/off change to JS as an "audio" event, including when
   * capture stops itself after a read or mix error.
   */
  private val systemAudioCapture by lazy {
    MeetingSystemAudioCapture(cloud) { enabled -> emitState("audio", enabled) }
  }
  /**
   * Receives the service's outcome; broadcasts whose owner extra is not "sharing" are ignored and
   * leave any pending start untouched.
   */
  private val projectionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null || intent.getStringExtra("owner") != "sharing") return

      when (intent.action) {
        ACTION_PROJECTION_READY -> {
          // READY counts only if the session really holds a projection; otherwise the pending
          // start is rejected.
          if (MeetingProjectionSession.current() != null) {
            startWithProjection()
          } else {
            rejectProjectionStart("MEETING_SCREEN_SHARE_PROJECTION_UNAVAILABLE")
          }
        }

        ACTION_PROJECTION_ERROR -> {
          // A missing error extra falls back to the generic start failure code.
          rejectProjectionStart(
            intent.getStringExtra("error") ?: "MEETING_SCREEN_SHARE_START_FAILED"
          )
        }
      }
    }
  }
  private val projectionStopListener: (MediaProjection?) -> Unit = { projection ->
    // Only react to the end of the projection this module is using (or an unspecified one).
    if (projection == null || projection === acquiredProjection) {
      stopSharingAfterProjectionEnd()
    }
  }
  /**
   * Promise of a start() still waiting for permission or the service; while non-null it blocks
   * further starts, and every path that settles it also clears it.
   */
  private var pendingStart: Promise? = null
  private var sharing = false
  /**
   * Projection obtained from MeetingProjectionSession.acquire(); it is passed back to release()
   * and compared by identity in projectionStopListener.
   */
  private var acquiredProjection: MediaProjection? = null

  /**
   * Registers activity results, projection end and the READY/ERROR broadcasts; invalidate() undoes
   * all three.
   */
  init {
    reactContext.addActivityEventListener(this)
    MeetingProjectionSession.addStopListener(projectionStopListener)
    val filter = IntentFilter().apply {
      addAction(ACTION_PROJECTION_READY)
      addAction(ACTION_PROJECTION_ERROR)
    }
    // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
    // keeps these broadcasts inside the app, and ContextCompat applies the same flag on older
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(projectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      ContextCompat.registerReceiver(reactContext, projectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun start(promise: Promise) {
    // A second start while sharing or while one is pending is rejected, so pendingStart is never
    // overwritten.
    if (sharing || pendingStart != null) {
      promise.reject("MEETING_SCREEN_SHARE_ALREADY_ACTIVE", "Screen sharing is already active")
      return
    }
    try {
      val activity = reactContext.currentActivity
      if (activity == null) {
        promise.reject("MEETING_SCREEN_SHARE_ACTIVITY_MISSING", "The meeting screen is not available")
        return
      }
      // Stored before either path, because startWithProjection() and onActivityResult() both read
      // the promise from this field.
      pendingStart = promise
      if (MeetingProjectionSession.current() != null) {
        // Reuse the existing projection instead of asking Android for a second one.
        startWithProjection()
        return
      }
      val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // The user's answer arrives in onActivityResult under REQUEST_CAPTURE.
      activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
    } catch (error: Exception) {
      // Clearing the field keeps a failed start from blocking the next one.
      pendingStart = null
      sharing = false
      promise.reject("MEETING_SCREEN_SHARE_START_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Order matters: audio first, then the frame consumer so no frame reaches TRTC after custom
    // capture is off, then the sub stream, then the projection. It does not check sharing and
    // resolves true even when nothing was shared.
    try {
      systemAudioCapture.stop()
      MeetingScreenCapturePipeline.setFrameConsumer(null)
      cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false)
      cloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true)
      sharing = false
      MeetingProjectionSession.release(acquiredProjection)
      acquiredProjection = null
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MEETING_SCREEN_SHARE_STOP_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun isSharing(promise: Promise) = promise.resolve(sharing)

  @ReactMethod
  fun getState(promise: Promise) = promise.resolve(stateMap())

  @ReactMethod
  fun setSystemAudioEnabled(enabled: Boolean, promise: Promise) {
    // System audio is read from the projection of an active share, so it can only be toggled while
    // sharing.
    if (!sharing) {
      promise.reject("MEETING_SCREEN_SHARE_NOT_ACTIVE", "Screen sharing is not active")
      return
    }
    try {
      if (enabled) {
        val projection = acquiredProjection
          ?: throw IllegalStateException("MEETING_SCREEN_SHARE_PROJECTION_UNAVAILABLE")
        // start() returns false on pre-Q devices or any setup failure; check turns that into an
        // exception so the promise is rejected with the toggle code.
        check(systemAudioCapture.start(projection)) { "MEETING_SYSTEM_AUDIO_START_FAILED" }
      } else {
        systemAudioCapture.stop()
      }
      // Resolves with the state after the change, so JS sees the real systemAudioEnabled value.
      promise.resolve(stateMap())
    } catch (error: Throwable) {
      promise.reject("MEETING_SYSTEM_AUDIO_TOGGLE_FAILED", error.message, error)
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other requests, and results arriving with no start pending, are ignored.
    if (requestCode != REQUEST_CAPTURE) return
    val promise = pendingStart ?: return
    // Cancel or missing data ends the start here, and the service is never started.
    if (resultCode != Activity.RESULT_OK || data == null) {
      pendingStart = null
      promise.reject("MEETING_SCREEN_SHARE_PERMISSION_DENIED", "Screen recording permission was not granted")
      return
    }

    try {
      // The foreground service obtains the projection and reports back with a READY or ERROR broadcast.
      ContextCompat.startForegroundService(
        reactContext,
        Intent(reactContext, MeetingProjectionService::class.java).apply {
          action = ACTION_PROJECTION_START
          // Must match the owner check in projectionReceiver, or the service's reply would be
          // ignored.
          putExtra("owner", "sharing")
          putExtra("result_code", resultCode)
          putExtra("result_data", data)
        },
      )
    } catch (error: Exception) {
      pendingStart = null
      promise.reject("MEETING_SCREEN_SHARE_START_FAILED", error.message, error)
    }
  }

  /**
   * Required by ActivityEventListener; new intents play no part in sharing.
   */
  override fun onNewIntent(intent: Intent) = Unit

  /**
   * Unregisters the three hooks from init, then, if still sharing, tears down like stop() but
   * swallows TRTC errors so invalidation completes. A pending start is dropped without settling
   * its promise.
   */
  override fun invalidate() {
    reactContext.removeActivityEventListener(this)
    MeetingProjectionSession.removeStopListener(projectionStopListener)
    try {
      reactContext.unregisterReceiver(projectionReceiver)
    } catch (_: IllegalArgumentException) {
      // Receiver was not registered.
    }
    if (sharing) {
      systemAudioCapture.stop()
      MeetingScreenCapturePipeline.setFrameConsumer(null)
      try {
        cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false)
        cloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true)
      } catch (_: Exception) {}
      MeetingProjectionSession.release(acquiredProjection)
      acquiredProjection = null
      sharing = false
    }
    pendingStart = null
    super.invalidate()
  }

  /**
   * Runs once MeetingProjectionSession holds a projection, either reused from start() or after the
   * READY broadcast. It attaches the capture pipeline at a size from captureSize(), configures the
   * TRTC sub stream and installs a frame consumer. sharing and acquiredProjection are set and the
   * promise resolved only after all of this succeeds; any exception undoes what was done and
   * rejects.
   */
  private fun startWithProjection() {
    val promise = pendingStart ?: return
    var projection: MediaProjection? = null
    // Records whether the sub stream was switched on, so the failure path only switches off what
    // it switched on.
    var customCaptureEnabled = false
    try {
      projection = MeetingProjectionSession.acquire()
        ?: throw IllegalStateException("MEETING_SCREEN_SHARE_PROJECTION_UNAVAILABLE")
      val metrics = displayMetrics()
      val size = captureSize(metrics.widthPixels, metrics.heightPixels)
      MeetingScreenCapturePipeline.attach(
        projection,
        size.first,
        size.second,
        metrics.densityDpi,
      )

      cloud.setSubStreamEncoderParam(
        TRTCCloudDef.TRTCVideoEncParam().apply {
          // Sub stream encodes at 1280x720 portrait, 15 fps and 1600 kbps, with enableAdjustRes
          // letting the SDK lower resolution.
          videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720
          videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
          videoFps = 15
          videoBitrate = 1600
          enableAdjustRes = true
        },
      )
      cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true)
      cloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false)
      customCaptureEnabled = true
      // Invoked per captured frame; wraps the pipeline's texture id and EGL context as a TRTC
      // 2D-texture frame.
      MeetingScreenCapturePipeline.setFrameConsumer { frame ->
        val texture = TRTCCloudDef.TRTCTexture().apply {
          textureId = frame.textureId
          eglContext14 = frame.eglContext
        }
        val trtcFrame = TRTCCloudDef.TRTCVideoFrame().apply {
          pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_Texture_2D
          bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE
          this.texture = texture
          width = frame.width
          height = frame.height
          // Nanoseconds become milliseconds by integer division, e.g. 1_234_567_890 ns gives 1234
          // ms.
          timestamp = frame.timestampNs / 1_000_000L
          // Captured textures are sent with a 180-degree rotation.
          rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_180
        }
        cloud.sendCustomVideoData(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, trtcFrame)
      }
      sharing = true
      acquiredProjection = projection
      // The returned Boolean is not checked, so a share starts even without system audio;
      // stateMap() then reports systemAudioEnabled as false.
      systemAudioCapture.start(projection)
      pendingStart = null
      promise.resolve(stateMap())
    } catch (error: Exception) {
      // Unwinds in the same order as stop(), so a half-built share leaves no consumer, sub stream
      // or audio behind.
      systemAudioCapture.stop()
      MeetingScreenCapturePipeline.setFrameConsumer(null)
      if (customCaptureEnabled) {
        try {
          cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false)
          cloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true)
        } catch (_: Exception) {}
      }
      // Gives back the projection that acquire() handed out, if there was one.
      MeetingProjectionSession.release(projection)
      acquiredProjection = null
      pendingStart = null
      sharing = false
      promise.reject("MEETING_SCREEN_SHARE_START_FAILED", error.message, error)
    }
  }

  /**
   * Rejects the pending start, if any, with the broadcast's error code as the message.
   */
  private fun rejectProjectionStart(message: String) {
    pendingStart?.reject("MEETING_SCREEN_SHARE_START_FAILED", message)
    pendingStart = null
    sharing = false
  }

  /**
   * Reacts to the projection ending through the session's stop listener. It returns when nothing
   * is shared or held; otherwise it takes down audio, frames and the sub stream, rejects a
   * still-pending start, and emits "stopped" so JS learns of it. release() is not called here.
   */
  private fun stopSharingAfterProjectionEnd() {
    if (!sharing && acquiredProjection == null) return
    try {
      systemAudioCapture.stop()
      MeetingScreenCapturePipeline.setFrameConsumer(null)
      cloud.enableCustomVideoCapture(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false)
      cloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true)
    } catch (_: Exception) {}
    acquiredProjection = null
    sharing = false
    pendingStart?.reject("MEETING_SCREEN_SHARE_STOPPED", "Screen sharing was stopped by the system")
    pendingStart = null
    emitState("stopped", false)
  }
  /**
   * Snapshot for JS; the audio fields are read from systemAudioCapture at call time.
   */
  private fun stateMap() = Arguments.createMap().apply {
    putBoolean("sharing", sharing)
    putBoolean("systemAudioSupported", systemAudioCapture.isSupported)
    putBoolean("systemAudioEnabled", systemAudioCapture.isEnabled)
  }

  /**
   * The passed flag replaces the map's systemAudioEnabled, so each event carries the value its
   * caller states.
   */
  private fun emitState(state: String, systemAudioEnabled: Boolean) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, stateMap().apply {
        putString("state", state)
        putBoolean("systemAudioEnabled", systemAudioEnabled)
      })
  }

  /**
   * Throws when no activity is attached, which startWithProjection() turns into a rejected start.
   */
  private fun displayMetrics(): DisplayMetrics {
    val activity = reactContext.currentActivity
      ?: throw IllegalStateException("MEETING_SCREEN_SHARE_ACTIVITY_MISSING")
    return DisplayMetrics().also { metrics ->
      // API 30+ uses the current window bounds; older versions use the real display metrics.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = activity.getSystemService(WindowManager::class.java)
          .currentWindowMetrics
          .bounds
        metrics.widthPixels = bounds.width()
        metrics.heightPixels = bounds.height()
        metrics.densityDpi = activity.resources.displayMetrics.densityDpi
      } else {
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
      }
    }
  }

  /**
   * Scales so the longer side is at most 1280, then rounds each side down to an even number of at
   * least 2. Example: 1080x2400 gives a scale of 1280/2400 ≈ 0.5333 and 576x1280; 1280x800 is kept
   * as it is.
   */
  private fun captureSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
    val maxSide = maxOf(sourceWidth, sourceHeight)
    val scale = if (maxSide > 1280) 1280f / maxSide else 1f
    return (sourceWidth * scale).toInt().let { it / 2 * 2 }.coerceAtLeast(2) to
      (sourceHeight * scale).toInt().let { it / 2 * 2 }.coerceAtLeast(2)
  }

  companion object {
    private const val MODULE_NAME = "MeetingScreenShareModule"
    private const val EVENT_NAME = "MeetingScreenShareState"
    /**
     * Request code that onActivityResult matches for the capture permission dialog.
     */
    private const val REQUEST_CAPTURE = 8614
    private const val ACTION_PROJECTION_READY = "com.ralvenor.meeting.projection.READY"
    private const val ACTION_PROJECTION_ERROR = "com.ralvenor.meeting.projection.ERROR"
    private const val ACTION_PROJECTION_START = "com.ralvenor.meeting.projection.START"
  }
}
