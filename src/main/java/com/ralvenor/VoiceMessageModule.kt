/*
 * Records microphone audio into AAC/MPEG-4 files in the app cache and plays files or URLs through
 * the voice-communication audio path. One recorder and one player are held in fields. Starting
 * either stops any playback first, and starting a recording also stops any earlier recording, so
 * at most one of each is active. Stopping a recording returns its URI, duration and size, while
 * cancelling deletes the file. The internal stop helpers reset the fields and audio routing even
 * when media calls throw.
 */
package com.ralvenor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.io.File

class VoiceMessageModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Cleared together with recordingPath and recordingStartedAt by stopRecordingInternal.
   */
  private var recorder: MediaRecorder? = null
  private var player: MediaPlayer? = null
  private var recordingPath: String? = null
  private var recordingStartedAt: Long = 0L

  override fun getName(): String = "VoiceMessageModule"

  @ReactMethod
  fun startRecording(promise: Promise) {
    try {
      stopPlayingInternal()
      // The previous recording is stopped without deleting its file, so an earlier result stays
      // usable. Only a file whose stop failed is deleted, since it can't be played.
      stopRecordingInternal(deleteFile = false)

      val directory = File(reactContext.cacheDir, "voice_messages")
      if (!directory.exists()) {
        directory.mkdirs()
      }

      // The file name comes from the current time in milliseconds.
      val file = File(directory, "voice_${System.currentTimeMillis()}.m4a")
      val mediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(reactContext)
        } else {
          @Suppress("DEPRECATION")
          MediaRecorder()
        }

      // Stored before prepare() and start(), so a failure below releases it and deletes its file.
      recorder = mediaRecorder
      recordingPath = file.absolutePath
      mediaRecorder.apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioSamplingRate(44_100)
        setAudioEncodingBitRate(96_000)
        setOutputFile(file.absolutePath)
        prepare()
        start()
      }

      // Taken after start() and read by stopRecording to compute the duration.
      recordingStartedAt = System.currentTimeMillis()
      promise.resolve("file://${file.absolutePath}")
    } catch (error: Exception) {
      stopRecordingInternal(deleteFile = true)
      promise.reject("VOICE_RECORD_START_FAILED", error.message ?: "录音启动失败", error)
    }
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    // Path and start time are read before stopRecordingInternal clears them.
    val path = recordingPath
    val startedAt = recordingStartedAt
    try {
      val stopError = stopRecordingInternal(deleteFile = false)
      if (path.isNullOrBlank()) {
        promise.reject("VOICE_RECORD_EMPTY", "没有正在录制的语音")
        return
      }
      // A failed stop has already deleted the file, so no result is built.
      if (stopError != null) throw stopError

      val file = File(path)
      // Elapsed wall time with a one-second floor: 400 ms reports 1.0, 2500 ms reports 2.5.
      val durationSeconds = (System.currentTimeMillis() - startedAt).coerceAtLeast(1_000L) / 1000.0
      val result: WritableMap = Arguments.createMap().apply {
        putString("uri", "file://${file.absolutePath}")
        putDouble("duration", durationSeconds)
        putDouble("size", file.length().toDouble())
      }
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("VOICE_RECORD_STOP_FAILED", error.message ?: "录音停止失败", error)
    }
  }

  @ReactMethod
  fun cancelRecording(promise: Promise) {
    val path = recordingPath
    // Always resolves true, even when nothing was recording.
    stopRecordingInternal(deleteFile = true)
    if (!path.isNullOrBlank()) {
      File(path).delete()
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun play(uri: String, speaker: Boolean, promise: Promise) {
    try {
      stopPlayingInternal()

      val manager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // The speaker flag sends output to the loudspeaker when true; stopPlayingInternal turns it
      // off and restores MODE_NORMAL.
      manager.mode = AudioManager.MODE_IN_COMMUNICATION
      manager.isSpeakerphoneOn = speaker

      val mediaPlayer = MediaPlayer().apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .build(),
        )
        // The promise resolves only once asynchronous preparation finishes and playback begins.
        setOnPreparedListener { preparedPlayer ->
          preparedPlayer.start()
          promise.resolve(true)
        }
        // Finished playback releases the player and resets audio routing.
        setOnCompletionListener { stopPlayingInternal() }
        setOnErrorListener { _, _, _ ->
          stopPlayingInternal()
          // Settles the promise when preparation fails. After playback started it is already
          // resolved, and this has no effect.
          promise.reject("VOICE_PLAY_FAILED", "语音播放失败")
          // Returning false means the completion listener also runs after an error.
          false
        }
      }

      // The player is stored before setDataSource and prepareAsync, so a failure or stopPlaying
      // releases it, even while it is still preparing.
      player = mediaPlayer
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        mediaPlayer.setDataSource(uri)
      } else {
        mediaPlayer.setDataSource(reactContext, Uri.parse(uri))
      }

      // Prepares in the background; the method returns before playback starts.
      mediaPlayer.prepareAsync()
    } catch (error: Exception) {
      stopPlayingInternal()
      promise.reject("VOICE_PLAY_FAILED", error.message ?: "语音播放失败", error)
    }
  }

  @ReactMethod
  fun stopPlaying(promise: Promise) {
    // Resolves true whether or not anything was playing.
    stopPlayingInternal()
    promise.resolve(true)
  }

  /**
   * Each step has its own try, so release and state reset still run when stop throws, for example
   * when no audio was captured. That failure is returned, and its unplayable file is deleted.
   */
  private fun stopRecordingInternal(deleteFile: Boolean): Exception? {
    val path = recordingPath
    var stopError: Exception? = null
    try {
      recorder?.stop()
    } catch (error: Exception) {
      // 停止失败时继续释放资源。
      stopError = error
    }
    try {
      recorder?.release()
    } catch (_: Exception) {
    }
    recorder = null
    recordingPath = null
    recordingStartedAt = 0L
    if ((deleteFile || stopError != null) && !path.isNullOrBlank()) {
      File(path).delete()
    }
    return stopError
  }

  /**
   * Each call has its own try, so release and the routing reset still run if stop throws, for
   * example on a player that never finished preparing.
   */
  private fun stopPlayingInternal() {
    try {
      player?.stop()
    } catch (_: Exception) {
    }
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null

    // Routing is reset on every call, including when no player existed.
    try {
      val manager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      manager.isSpeakerphoneOn = false
      manager.mode = AudioManager.MODE_NORMAL
    } catch (_: Exception) {
    }
  }
}
