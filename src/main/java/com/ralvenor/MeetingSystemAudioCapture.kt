/*
 * Captures playback audio through a MediaProjection on Android 10+ and mixes it into the TRTC
 * stream as external audio. start() builds an AudioRecord with a playback capture configuration,
 * enables TRTC mixing and launches a worker that reads 20 ms stereo PCM frames and passes each one
 * to mixExternalAudioFrame. The lock guards audioRecord and worker, while the volatile running
 * flag and an identity check on audioRecord let the worker notice that it was stopped or replaced.
 * A start reports true through onStateChanged, a public stop of a running capture reports false,
 * and the internal stops inside start() stay silent.
 */
package com.ralvenor

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import android.util.Log

import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef

class MeetingSystemAudioCapture(
  private val cloud: TRTCCloud,
  private val onStateChanged: (Boolean) -> Unit
) {
  private val lock = Any()
  private var audioRecord: AudioRecord? = null
  private var worker: Thread? = null
  @Volatile private var running = false

  /**
   * AudioPlaybackCaptureConfiguration exists only from API 29 (Q).
   */
  val isSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  val isEnabled: Boolean get() = running

  /**
   * Replaces any running capture; returns false instead of throwing when the SDK is too old or
   * setup fails, after cleaning up.
   */
  fun start(projection: MediaProjection): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    stop(notify = false)
    return try {
      startOnAndroidQ(projection)
      true
    } catch (error: Throwable) {
      Log.e(TAG, "Failed to start playback capture", error)
      stop(notify = false)
      false
    }
  }

  fun stop() = stop(notify = true)

  /**
   * Clears the shared fields under the lock, then stops, joins and releases outside it. The join
   * is skipped when the worker itself calls stop() after an error, since a thread joining itself
   * would only wait out the timeout; otherwise it waits at most 800 ms.
   */
  private fun stop(notify: Boolean) {
    val wasRunning: Boolean
    val recordToStop: AudioRecord?
    val captureWorker: Thread?
    synchronized(lock) {
      wasRunning = running
      running = false
      recordToStop = audioRecord
      captureWorker = worker
      audioRecord = null
      worker = null
    }
    // Stopping the record also wakes a blocking read in the capture loop.
    recordToStop?.let { runCatching { it.stop() } }
    if (captureWorker !== Thread.currentThread()) {
      try {
        captureWorker?.join(STOP_JOIN_TIMEOUT_MS)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
    // Released after the join or its timeout, so the worker has had time to leave read() first.
    recordToStop?.let { runCatching { it.release() } }
    disableTrtcMixing()
    // wasRunning keeps a repeated stop from reporting false twice.
    if (notify && wasRunning) onStateChanged(false)
  }

  private fun startOnAndroidQ(projection: MediaProjection) {
    val configuration = AudioPlaybackCaptureConfiguration.Builder(projection)
      .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
      .addMatchingUsage(AudioAttributes.USAGE_GAME)
      .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
      .build()
    val format = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(SAMPLE_RATE)
      .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
      .build()
    val minimumBuffer = AudioRecord.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_STEREO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // getMinBufferSize returns a negative error code when the format is unsupported.
    check(minimumBuffer > 0) { "MEETING_SYSTEM_AUDIO_BUFFER_UNAVAILABLE" }

    var recorder: AudioRecord? = null
    try {
      // Keep Android's AudioRecord internal queue small.
      recorder = AudioRecord.Builder()
        .setAudioFormat(format)
        .setBufferSizeInBytes(maxOf(minimumBuffer, BYTES_PER_FRAME * BUFFERED_FRAMES))
        .setAudioPlaybackCaptureConfig(configuration)
        .build()
      check(recorder.state == AudioRecord.STATE_INITIALIZED) {
        "MEETING_SYSTEM_AUDIO_INITIALIZE_FAILED"
      }
      // Mixing is enabled before recording starts, so the first frame read already has a mixer to
      // go to.
      cloud.enableMixExternalAudioFrame(true, false)
      cloud.setMixExternalAudioVolume(MIX_VOLUME, MIX_VOLUME)
      recorder.startRecording()
      check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        "MEETING_SYSTEM_AUDIO_START_FAILED"
      }
    } catch (error: Throwable) {
      // Releases the recorder and disables mixing before rethrowing; start() then also runs a
      // silent stop.
      recorder?.let { runCatching { it.release() } }
      disableTrtcMixing()
      throw error
    }

    val activeRecorder = checkNotNull(recorder)
    val captureWorker = Thread(
      { captureLoop(activeRecorder) },
      "QchatMeetingSystemAudio",
    ).apply {
      priority = Thread.MAX_PRIORITY
    }
    // Publishes record, worker and running together, so stop() always sees a consistent set.
    synchronized(lock) {
      audioRecord = activeRecorder
      worker = captureWorker
      running = true
    }
    // Reported before the worker starts, so a worker that fails at once reports false after it.
    onStateChanged(true)
    captureWorker.start()
    Log.i(TAG, "Playback capture started: sampleRate=$SAMPLE_RATE channels=$CHANNEL_COUNT frameBytes=$BYTES_PER_FRAME")
  }

  private fun captureLoop(record: AudioRecord) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
    val frame = ByteArray(BYTES_PER_FRAME)

    // The loop ends as soon as capture stops or another record replaces this one.
    while (running && audioRecord === record) {
      var offset = 0
      while (offset < frame.size && running && audioRecord === record) {
        val read = try {
          // READ_BLOCKING waits for data; a partial read advances offset until the 3840-byte frame
          // is full.
          record.read(frame, offset, frame.size - offset, AudioRecord.READ_BLOCKING)
        } catch (error: Throwable) {
          Log.e(TAG, "AudioRecord read failed", error)
          AudioRecord.ERROR_DEAD_OBJECT
        }
        if (read <= 0) {
          if (read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION) {
            Log.e(TAG, "AudioRecord stopped with error code $read")
            // A worker that a restart replaced leaves the newer capture running.
            if (audioRecord === record) stop()
            return
          }
          // Zero and other negative codes are retried.
          continue
        }
        offset += read
      }
      // Capture was stopped before a full frame was read.
      if (offset < frame.size) return

      val audioFrame = TRTCCloudDef.TRTCAudioFrame().apply {
        // Copied because the frame buffer is refilled on the next pass.
        data = frame.copyOf()
        sampleRate = SAMPLE_RATE
        channel = CHANNEL_COUNT
        timestamp = TRTCCloud.generateCustomPTS()
      }
      val result = cloud.mixExternalAudioFrame(audioFrame)
      if (result < 0) {
        Log.e(TAG, "TRTC rejected external audio frame: code=$result")
        // The identity check keeps a replaced worker from stopping the newer capture.
        if (audioRecord === record) stop()
        return
      }
    }
  }

  private fun disableTrtcMixing() = try {
    cloud.enableMixExternalAudioFrame(false, false)
  } catch (_: Throwable) {}

  companion object {
    private const val TAG = "MeetingSystemAudio"
    private const val SAMPLE_RATE = 48_000
    private const val CHANNEL_COUNT = 2
    private const val PCM_BYTES_PER_SAMPLE = 2
    private const val FRAME_DURATION_MS = 20
    /**
     * 48_000 * 20 / 1000 = 960 samples; times 2 channels and 2 bytes each gives 3840 bytes per
     * frame.
     */
    private const val SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_DURATION_MS / 1000
    private const val BYTES_PER_FRAME = SAMPLES_PER_FRAME * CHANNEL_COUNT * PCM_BYTES_PER_SAMPLE
    private const val BUFFERED_FRAMES = 4
    private const val MIX_VOLUME = 100
    private const val STOP_JOIN_TIMEOUT_MS = 800L
  }
}
