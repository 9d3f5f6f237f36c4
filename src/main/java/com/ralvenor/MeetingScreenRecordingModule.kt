/*
 * Bridges React Native to screen recording of a meeting and to the recordings it leaves on disk. A
 * start request either reuses an existing projection session or asks the user for capture consent;
 * after consent, a projection service is started and reports back through broadcasts. The READY
 * broadcast then launches the recording service, and its STARTED, STOPPED and ERROR broadcasts
 * settle the stored start and stop promises. These broadcasts also flip the shared recording flag
 * and emit a "MeetingScreenRecordingState" event. The file methods work only under
 * filesDir/meeting_recordings/<meetingId>, where each mp4 may have a sidecar JSON metadata file
 * with the same base name.
 */
package com.ralvenor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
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
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import org.json.JSONObject
import kotlin.math.roundToInt

class MeetingScreenRecordingModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {
  companion object {
    /**
     * Request code that onActivityResult matches to recognise the result of the capture consent
     * screen.
     */
    private const val REQUEST_CAPTURE = 8613
  }

  /**
   * Set by start before any projection step and read later by startServiceWithProjection to choose
   * the output folder; it stays 0 until the first start.
   */
  private var pendingMeetingId: Long = 0
  /**
   * Held from start until STARTED, an error broadcast or a denied consent settles it; while it is
   * non-null, a second start is rejected.
   */
  private var pendingStartPromise: Promise? = null
  /**
   * Held from stop until a STOPPED or recording ERROR broadcast settles it.
   */
  private var pendingStopPromise: Promise? = null
  /**
   * Becomes true only on the STARTED broadcast, so it stays false while a start is still pending.
   */
  private var recording = false

  private val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          intent ?: return
          when (intent.action) {
            "com.ralvenor.meeting.recording.STARTED" -> {
              recording = true
              pendingStartPromise?.resolve(true)
              pendingStartPromise = null
              emitState("started")
            }
            "com.ralvenor.meeting.projection.READY" -> {
              // Projection broadcasts carry an owner extra; those for any other owner are ignored
              // so they can't settle this module's pending start.
              if (intent.getStringExtra("owner") == "recording") {
                val activity = reactContext.currentActivity
                // An activity is needed for display metrics, and the session must still exist when
                // READY arrives; otherwise the start fails through the shared rejection path.
                if (activity == null || MeetingProjectionSession.current() == null) {
                  rejectProjectionStart("SCREEN_RECORDING_PROJECTION_UNAVAILABLE")
                } else {
                  startServiceWithProjection(activity)
                }
              }
            }
            "com.ralvenor.meeting.projection.ERROR" -> {
              if (intent.getStringExtra("owner") == "recording") {
                val error =
                    intent.getStringExtra("error")
                        ?: "SCREEN_RECORDING_START_FAILED"
                rejectProjectionStart(error)
              }
            }
            "com.ralvenor.meeting.recording.STOPPED" -> {
              recording = false
              // A bridge map can only be handed over once, so the promise and the event each get their own.
              pendingStopPromise?.resolve(recordingResult(intent))
              pendingStopPromise = null
              emitState("stopped", result = recordingResult(intent))
            }
            "com.ralvenor.meeting.recording.ERROR" -> {
              recording = false
              val error = intent.getStringExtra("error") ?: "SCREEN_RECORDING_FAILED"
              // A recording error can arrive during either phase, so both pending promises are
              // rejected and cleared.
              pendingStartPromise?.reject("SCREEN_RECORDING_START_FAILED", error)
              pendingStartPromise = null
              pendingStopPromise?.reject("SCREEN_RECORDING_STOP_FAILED", error)
              pendingStopPromise = null
              emitState("error", error = error)
            }
          }
        }
      }

  init {
    // Registering here is what lets onActivityResult receive the consent result.
    reactContext.addActivityEventListener(this)
    val filter =
        IntentFilter().apply {
          addAction("com.ralvenor.meeting.recording.STARTED")
          addAction("com.ralvenor.meeting.recording.STOPPED")
          addAction("com.ralvenor.meeting.recording.ERROR")
          addAction("com.ralvenor.meeting.projection.READY")
          addAction("com.ralvenor.meeting.projection.ERROR")
        }
    // RECEIVER_NOT_EXPORTED exists from API 33. It limits delivery to broadcasts from this app and
    // the system. Earlier versions get the same limit from ContextCompat, through this app's
    // signature permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(
          receiver,
          filter,
          Context.RECEIVER_NOT_EXPORTED)
    } else {
      ContextCompat.registerReceiver(reactContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
  }

  override fun getName() = "MeetingScreenRecordingModule"

  @ReactMethod
  fun start(meetingId: Double, promise: Promise) {
    // A non-null start promise means a start is in flight, whether at the consent screen, the
    // projection service or the recording service.
    if (recording || pendingStartPromise != null) {
      promise.reject(
          "SCREEN_RECORDING_ALREADY_ACTIVE",
          "A meeting screen recording is already active",
      )
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject(
          "SCREEN_RECORDING_ACTIVITY_MISSING",
          "The meeting screen is not available",
      )
      return
    }
    // An existing projection session skips the consent screen and goes straight to the recording
    // service.
    if (MeetingProjectionSession.current() != null) {
      pendingMeetingId = meetingId.toLong()
      pendingStartPromise = promise
      startServiceWithProjection(activity)
      return
    }

    // The promise is stored before the consent screen opens; onActivityResult or a projection
    // broadcast settles it later.
    pendingMeetingId = meetingId.toLong()
    pendingStartPromise = promise
    val projectionManager =
        activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Because the flag turns true only after STARTED, a stop issued while a start is pending is
    // rejected here.
    if (!recording) {
      promise.reject("SCREEN_RECORDING_NOT_ACTIVE", "No meeting screen recording is active")
      return
    }
    if (pendingStopPromise != null) {
      promise.reject(
          "SCREEN_RECORDING_STOPPING",
          "The meeting screen recording is already stopping",
      )
      return
    }
    // Settled later by the service's STOPPED or ERROR broadcast, not by this call.
    pendingStopPromise = promise
    val intent = Intent(reactContext, MeetingScreenRecordingService::class.java).apply {
      action = "com.ralvenor.meeting.recording.STOP"
    }
    reactContext.startService(intent)
  }

  @ReactMethod fun isRecording(promise: Promise) = promise.resolve(recording)

  @ReactMethod
  fun deleteFile(path: String, promise: Promise) {
    try {
      val file = validatedRecordingFile(path)
      // A file that is already gone counts as deleted; the sidecar's delete result doesn't affect
      // the resolved value.
      val deleted = !file.exists() || file.delete()
      val metadata = metadataFile(file)
      if (metadata.exists()) metadata.delete()
      promise.resolve(deleted)
    } catch (error: Exception) {
      promise.reject("SCREEN_RECORDING_INVALID_PATH", error.message, error)
    }
  }

  @ReactMethod
  fun saveMetadata(path: String, metadataJson: String, promise: Promise) {
    try {
      val file = validatedRecordingFile(path)
      if (!file.exists()) {
        promise.reject("SCREEN_RECORDING_MISSING", "The recording file no longer exists")
        return
      }
      val metadata = metadataFile(file)
      // A sidecar that can't be parsed is replaced by an empty object rather than failing the
      // save.
      val merged =
          if (metadata.exists()) {
            runCatching { JSONObject(metadata.readText()) }.getOrElse { JSONObject() }
          } else {
            JSONObject()
          }
      val updates = JSONObject(metadataJson)
      // Shallow merge: top-level update keys overwrite, and other keys remain. For example,
      // {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. Invalid update JSON throws and is
      // rejected with SCREEN_RECORDING_METADATA_FAILED.
      updates.keys().forEach { key -> merged.put(key, updates.get(key)) }
      metadata.writeText(merged.toString())
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("SCREEN_RECORDING_METADATA_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun listFiles(meetingId: Double, promise: Promise) {
    try {
      // The id is truncated through toLong, so 42.0 lists meeting_recordings/42.
      val directory = File(reactContext.filesDir, "meeting_recordings/${meetingId.toLong()}")
      promise.resolve(recordingArray(recordingFiles(directory)))
    } catch (error: Exception) {
      promise.reject("SCREEN_RECORDING_LIST_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun listAllFiles(promise: Promise) {
    try {
      // Walks every meeting folder under the root and returns a single list, newest first.
      promise.resolve(recordingArray(recordingFiles(recordingRoot())))
    } catch (error: Exception) {
      promise.reject("SCREEN_RECORDING_LIST_FAILED", error.message, error)
    }
  }

  override fun invalidate() {
    reactContext.removeActivityEventListener(this)
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
      // that exception is swallowed so invalidate can finish.
      reactContext.unregisterReceiver(receiver)
    } catch (_: IllegalArgumentException) {}
    super.invalidate()
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes are left to other listeners.
    if (requestCode != REQUEST_CAPTURE) return
    // A denial rejects only the start promise and, unlike rejectProjectionStart, emits no state
    // event.
    if (resultCode != Activity.RESULT_OK || data == null) {
      pendingStartPromise?.reject(
          "SCREEN_RECORDING_PERMISSION_DENIED",
          "Screen recording permission was not granted",
      )
      pendingStartPromise = null
      return
    }
    try {
      // The owner tag set here is what the READY and ERROR branches of the receiver check before
      // continuing the start.
      ContextCompat.startForegroundService(
          reactContext,
          Intent(reactContext, MeetingProjectionService::class.java).apply {
            action = "com.ralvenor.meeting.projection.START"
            putExtra("owner", "recording")
            putExtra("result_code", resultCode)
            putExtra("result_data", data)
          })
    } catch (error: Exception) {
      rejectProjectionStart(
          error.message ?: "SCREEN_RECORDING_PROJECTION_SERVICE_FAILED",
      )
    }
  }

  /**
   * Reached both from start and from the READY broadcast, and uses whatever pendingMeetingId the
   * last start stored.
   */
  private fun startServiceWithProjection(activity: Activity) {
    val metrics = displayMetrics(activity)
    val (width, height) = recordingSize(metrics.widthPixels, metrics.heightPixels)
    val directory = File(reactContext.filesDir, "meeting_recordings/$pendingMeetingId")
    if (!directory.exists()) directory.mkdirs()
    // The name uses the current time in milliseconds, so each start writes a new file.
    val output = File(directory, "recording_${System.currentTimeMillis()}.mp4")
    val intent =
        Intent(reactContext, MeetingScreenRecordingService::class.java).apply {
          action = "com.ralvenor.meeting.recording.START"
          putExtra("output_path", output.absolutePath)
          putExtra("width", width)
          putExtra("height", height)
          putExtra("density", metrics.densityDpi)
        }
    // Only a launch failure is handled here; success is reported later by the STARTED broadcast.
    try {
      ContextCompat.startForegroundService(reactContext, intent)
    } catch (error: Exception) {
      rejectProjectionStart(error.message ?: "SCREEN_RECORDING_SERVICE_START_FAILED")
    }
  }

  /**
   * Shared failure path for starts: it rejects and clears the start promise, clears the flag and
   * emits an "error" state.
   */
  private fun rejectProjectionStart(error: String) {
    pendingStartPromise?.reject("SCREEN_RECORDING_START_FAILED", error)
    pendingStartPromise = null
    recording = false
    emitState("error", error = error)
  }

  @Suppress("DEPRECATION")
  private fun displayMetrics(activity: Activity): DisplayMetrics {
    val metrics = DisplayMetrics()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bounds = activity.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds
      metrics.widthPixels = bounds.width()
      metrics.heightPixels = bounds.height()
      metrics.densityDpi = activity.resources.displayMetrics.densityDpi
      metrics.density = activity.resources.displayMetrics.density
    } else {
      activity.windowManager.defaultDisplay.getRealMetrics(metrics)
    }
    return metrics
  }

  // Limits the longer side to 1280 px and rounds both sides to even values of at least 2.
  private fun recordingSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
    val maxDimension = maxOf(sourceWidth, sourceHeight)
    val scale = if (maxDimension > 1280) 1280f / maxDimension else 1f
    // Example: a 1080x2400 source gives scale 1280/2400, so width 576 halves to 288 and doubles
    // back to 576, and height becomes 1280, for 576x1280.
    val width = (sourceWidth * scale / 2f).roundToInt() * 2
    val height = (sourceHeight * scale / 2f).roundToInt() * 2
    return width.coerceAtLeast(2) to height.coerceAtLeast(2)
  }

  /**
   * Built from the STOPPED broadcast extras. Duration is passed on as the service sent it, while
   * recordingMap converts the retriever's milliseconds to seconds.
   */
  private fun recordingResult(intent: Intent): WritableMap {
    val result = Arguments.createMap()
    // A missing output_path gives an empty path and uri and a lastModified of 0.
    val path = intent.getStringExtra("output_path").orEmpty()
    result.putString("path", path)
    result.putString("uri", if (path.isBlank()) "" else "file://$path")
    result.putDouble("lastModified", if (path.isBlank()) 0.0 else File(path).lastModified().toDouble())
    result.putDouble(
        "duration",
        intent.getLongExtra("duration", 0L).toDouble(),
    )
    result.putDouble(
      "fileSize",
      intent.getLongExtra("file_size", 0L).toDouble(),
    )
    result.putInt("width", intent.getIntExtra("width", 0))
    result.putInt("height", intent.getIntExtra("height", 0))
    result.putBoolean(
      "audioCaptured",
      intent.getBooleanExtra("audio_captured", false),
    )
    return result
  }

  /**
   * Every recording and sidecar lives below this folder, one subfolder per meeting id.
   */
  private fun recordingRoot() = File(reactContext.filesDir, "meeting_recordings")

  // Only paths that resolve inside the recording directory are accepted.
  private fun validatedRecordingFile(path: String): File {
    val root = recordingRoot().canonicalFile
    val file = File(path).canonicalFile
    // canonicalFile resolves ".." and symlinks. Appending the separator rejects the root itself
    // and siblings such as meeting_recordings_x, while meeting_recordings/42/a.mp4 passes.
    require(file.path.startsWith(root.path + File.separator)) {
      "The recording path is outside the app recording directory"
    }
    return file
  }

  /**
   * For example, recording_123.mp4 maps to recording_123.json in the same folder.
   */
  private fun metadataFile(recording: File) =
      File(recording.parentFile, recording.nameWithoutExtension + ".json")

  private fun recordingFiles(directory: File): List<File> =
      if (!directory.exists()) {
        emptyList()
      } else {
        directory
            .walkTopDown()
            .filter { it.isFile && it.extension.equals("mp4", ignoreCase = true) && it.length() > 0 }
            .sortedByDescending { it.lastModified() }
            .toList()
      }

  private fun recordingArray(files: List<File>): WritableArray {
    val result = Arguments.createArray()
    // A file the retriever can't read, such as one still being written, is left out on its own.
    files.forEach { file -> runCatching { recordingMap(file) }.onSuccess { result.pushMap(it) } }
    return result
  }

  private fun recordingMap(file: File): WritableMap {
    val map = Arguments.createMap()
    // setDataSource throws on an unreadable file, which leaves that file out of the listing. The
    // finally block still releases the retriever.
    val retriever = MediaMetadataRetriever()
    val metadataFile = metadataFile(file)
    val metadata =
        if (metadataFile.exists()) {
          // A sidecar that can't be parsed is treated as empty, so the listing falls back to
          // default values.
          runCatching { JSONObject(metadataFile.readText()) }.getOrElse { JSONObject() }
        } else {
          JSONObject()
        }
    try {
      retriever.setDataSource(file.absolutePath)
      map.putString("path", file.absolutePath)
      map.putString("uri", "file://${file.absolutePath}")
      map.putDouble("lastModified", file.lastModified().toDouble())
      map.putDouble(
          "duration",
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
              ?.toLongOrNull()
              ?.div(1000.0) ?: 0.0,
      )
      map.putDouble("fileSize", file.length().toDouble())
      map.putInt(
          "width",
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
      )
      map.putInt(
          "height",
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
      )
      map.putBoolean(
          "audioCaptured",
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
      )
      // Without a stored meetingId, the parent folder name is used, so .../42/x.mp4 gives 42.0; a
      // non-numeric name gives 0.0.
      map.putDouble("meetingId", metadata.optDouble("meetingId", file.parentFile?.name?.toDoubleOrNull() ?: 0.0))
      map.putString("meetingNo", metadata.optString("meetingNo", ""))
      map.putString("meetingTitle", metadata.optString("meetingTitle", ""))
      map.putInt("participantCount", metadata.optInt("participantCount", 0))
      map.putString("recordedAt", metadata.optString("recordedAt", ""))
      map.putString("recorderName", metadata.optString("recorderName", ""))
      map.putBoolean("isHostRecording", metadata.optBoolean("isHostRecording", false))
      // segmentId defaults to the file's base name.
      map.putString("segmentId", metadata.optString("segmentId", file.nameWithoutExtension))
      // cloudRecordingId is left out of the map entirely when it is absent or JSON null.
      if (metadata.has("cloudRecordingId") && !metadata.isNull("cloudRecordingId")) {
        map.putDouble("cloudRecordingId", metadata.optDouble("cloudRecordingId"))
      }
      map.putString("cloudUploadedAt", metadata.optString("cloudUploadedAt", ""))
    } finally {
      retriever.release()
    }
    return map
  }

  private fun emitState(state: String, result: WritableMap? = null, error: String? = null) {
    // The payload always has a state; result and error are added only when given.
    val payload = Arguments.createMap().apply {
      putString("state", state)
      result?.let { putMap("result", it) }
      error?.let { putString("error", it) }
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("MeetingScreenRecordingState", payload)
  }

  /**
   * No-op methods that the JS event emitter can call; events are emitted whether or not any
   * listener is registered.
   */
  @ReactMethod fun addListener(eventName: String) = Unit
  @ReactMethod fun removeListeners(count: Int) = Unit
  /**
   * New intents need no handling in this module.
   */
  override fun onNewIntent(intent: Intent) = Unit
}
