/*
 * Records the device screen with microphone audio into an MPEG-4 file from a foreground service
 * driven by start and stop intents, and reports the outcome through broadcasts limited to this
 * app's package. A start intent sets up a MediaRecorder, takes a projection from
 * MeetingProjectionSession and hands the recorder's input surface to MeetingScreenCapturePipeline.
 * A stop intent, the projection's own stop callback and onDestroy all lead into finishRecording.
 * That method runs at most once per instance: it stops the recorder, releases everything through
 * releaseResources and broadcasts either the file's path, duration and size or an error code.
 */
package com.ralvenor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File

/**
 * A started-only service that holds at most one recording; a second START while a recorder exists
 * is refused with an error broadcast.
 */
class MeetingScreenRecordingService : Service() {
    private var recorder: MediaRecorder? = null
    private var projection: MediaProjection? = null
    private var outputPath: String? = null
    private var width: Int = 0
    private var height: Int = 0
    private var startedAt: Long = 0L
    private var audioCaptured: Boolean = false
    /**
     * Set once finishRecording begins and only ever set to true, so later calls from the stop
     * action, the projection callback or onDestroy return at once.
     */
    private var stopping: Boolean = false

    /**
     * Sends a projection stopped outside this service into the same finish path as ACTION_STOP,
     * with a result broadcast.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            finishRecording(true)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * A null intent or an action matching neither constant is ignored; START_NOT_STICKY keeps the
     * system from recreating the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_START -> startRecording(intent)
                ACTION_STOP -> finishRecording(true)
            }
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // After a normal finish, stopping is already set, so this call returns at once; after a
        // failed start, outputPath is null and stopping is false, so leftovers are released
        // without any broadcast.
        finishRecording(outputPath != null)
        super.onDestroy()
    }

    private fun startRecording(intent: Intent) {
        if (recorder != null) {
            broadcast(
                ACTION_ERROR,
                "SCREEN_RECORDING_ALREADY_ACTIVE",
            )
            return
        }

        // A missing extra becomes an empty string, which is rejected only after startForeground,
        // so that failure is reported from the foreground state that the catch block then leaves.
        val nextOutputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH).orEmpty()
        width = intent.getIntExtra(EXTRA_WIDTH, 720)
        height = intent.getIntExtra(EXTRA_HEIGHT, 1280)
        val density = intent.getIntExtra(EXTRA_DENSITY, 320)

        try {
            createNotificationChannel()
            val notification =
                NotificationCompat
                    .Builder(this, CHANNEL_ID)
                    .setSmallIcon(applicationInfo.icon)
                    .setContentTitle("Qchat meeting recording")
                    .setContentText("Recording the meeting screen and microphone audio")
                    .setOngoing(true)
                    .setSilent(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build()

            // From Q the foreground type names both media projection and microphone, matching the
            // screen surface and MIC sources configured below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("NewApi")
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }

            if (nextOutputPath.isBlank()) {
                throw IllegalArgumentException("SCREEN_RECORDING_PATH_MISSING")
            }

            val file = File(nextOutputPath)
            file.parentFile?.mkdirs()
            outputPath = nextOutputPath

            recorder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MediaRecorder(this)
                } else {
                    @Suppress("DEPRECATION")
                    MediaRecorder()
                }

            // MediaRecorder needs this order: sources, then output format, then encoders and their
            // settings, then output file and prepare; an out-of-order call throws
            // IllegalStateException, which lands in the catch block.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(48_000)
                setAudioEncodingBitRate(128_000)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(width, height)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(calculateBitrate(width, height))
                setOutputFile(nextOutputPath)
                prepare()
            }

            // A null from acquire aborts the start with the permission error code, after the
            // recorder is already prepared, so the catch block must release it.
            val acquiredProjection =
                MeetingProjectionSession.acquire()
                    ?: throw IllegalStateException("SCREEN_RECORDING_PERMISSION_REQUIRED")
            projection = acquiredProjection
            acquiredProjection.registerCallback(projectionCallback, null)
            MeetingScreenCapturePipeline.attach(acquiredProjection, width, height, density)
            // The recorder's surface is read only after prepare, because a SURFACE video source
            // has no usable surface before then; the pipeline is attached first so frames can
            // reach it once start runs.
            MeetingScreenCapturePipeline.setRecorderSurface(recorder?.surface)
            recorder?.start()
            // The audio source here is always MIC, so this flag is true exactly when start() has
            // returned without throwing.
            audioCaptured = true
            startedAt = System.currentTimeMillis()
            broadcast(ACTION_STARTED)
        } catch (error: Exception) {
            // Detaches the surface before releaseResources resets the recorder that owns it;
            // outputPath may already be set here, so a partial file is deleted.
            MeetingScreenCapturePipeline.setRecorderSurface(null)
            releaseResources(deleteEmptyFile = true)
            // The error below is the only one, so onDestroy has no path left to report on.
            outputPath = null
            broadcast(
                ACTION_ERROR,
                error.message ?: "SCREEN_RECORDING_START_FAILED",
            )
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
        }
    }

    @Synchronized
    private fun finishRecording(sendResult: Boolean) {
        if (stopping) {
            return
        }
        stopping = true

        // Path and audio flag are copied first, because releaseResources clears audioCaptured
        // before the result is built.
        val finishedPath = outputPath
        val finishedAudioCaptured = audioCaptured
        // startedAt stays 0 when recording never started, which gives 0; otherwise the value is
        // whole seconds rounded down with a floor of 1, so 400 ms gives 1 and 65,400 ms gives 65.
        val durationSeconds =
            if (startedAt > 0L) {
                ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(1L)
            } else {
                0L
            }
        var stopError: Exception? = null

        try {
            MeetingScreenCapturePipeline.setRecorderSurface(null)
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the
            // error is kept so the file is deleted and reported as an error.
            recorder?.stop()
        } catch (error: Exception) {
            stopError = error
        }

        releaseResources(deleteEmptyFile = stopError != null)

        if (sendResult && finishedPath != null) {
            val file = File(finishedPath)
            // A result is sent only when sendResult is true and a path exists: STOPPED needs a
            // clean stop and a non-empty file, and otherwise ERROR carries the stop message or the
            // empty-file code.
            if (stopError == null && file.isFile && file.length() > 0) {
                val extras =
                    Intent().apply {
                        putExtra(EXTRA_OUTPUT_PATH, finishedPath)
                        putExtra(EXTRA_DURATION, durationSeconds)
                        putExtra(EXTRA_FILE_SIZE, file.length())
                        putExtra(EXTRA_WIDTH, width)
                        putExtra(EXTRA_HEIGHT, height)
                        putExtra(EXTRA_AUDIO_CAPTURED, finishedAudioCaptured)
                    }
                broadcast(ACTION_STOPPED, extras = extras)
            } else {
                broadcast(
                    ACTION_ERROR,
                    stopError?.message ?: "SCREEN_RECORDING_EMPTY_FILE",
                )
            }
        }

        outputPath = null
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    /**
     * Each step sits in its own try, so one failing call still lets the projection and recorder be
     * let go; the fields are then nulled so a repeat call finds nothing to release.
     */
    private fun releaseResources(deleteEmptyFile: Boolean) {
        try {
            MeetingScreenCapturePipeline.setRecorderSurface(null)
        } catch (_: Exception) {
        }

        try {
            // Unregistering before the projection is released keeps onStop from re-entering
            // finishRecording, which matters after a failed start, where stopping is still false.
            projection?.unregisterCallback(projectionCallback)
        } catch (_: Exception) {
        }
        MeetingProjectionSession.release(projection)
        projection = null

        try {
            recorder?.reset()
        } catch (_: Exception) {
        }

        try {
            recorder?.release()
        } catch (_: Exception) {
        }

        recorder = null
        audioCaptured = false

        if (deleteEmptyFile) {
            outputPath?.let { File(it).delete() }
        }
    }

    // Five bits per pixel, clamped to a sane range.
    private fun calculateBitrate(w: Int, h: Int): Int {
        // Long math keeps large sizes from overflowing Int: 720×1280 gives 921,600 pixels and
        // 4,608,000, inside the range, while 1920×1080 gives 10,368,000 and is clamped to
        // 8,000,000.
        val pixels = w.toLong() * h.toLong()
        return (pixels * 5L).coerceIn(2_500_000L, 8_000_000L).toInt()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; creating one again with an existing id on each start
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Meeting recording",
                NotificationManager.IMPORTANCE_LOW,
            )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Reuses the extras intent when one is given; setPackage limits delivery to receivers in this
     * app, and error codes travel under EXTRA_ERROR.
     */
    private fun broadcast(action: String, error: String? = null, extras: Intent? = null) {
        val intent = extras ?: Intent()
        intent.action = action
        intent.setPackage(packageName)
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error)
        }
        sendBroadcast(intent)
    }

    companion object {
        private const val NOTIFICATION_ID = 6103
        private const val CHANNEL_ID = "meeting_screen_recording"

        const val ACTION_START = "com.ralvenor.meeting.recording.START"
        const val ACTION_STOP = "com.ralvenor.meeting.recording.STOP"
        const val ACTION_STARTED = "com.ralvenor.meeting.recording.STARTED"
        const val ACTION_STOPPED = "com.ralvenor.meeting.recording.STOPPED"
        const val ACTION_ERROR = "com.ralvenor.meeting.recording.ERROR"

        /**
         * The width and height keys serve both as start inputs and as fields of the STOPPED
         * result.
         */
        const val EXTRA_OUTPUT_PATH = "output_path"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_DENSITY = "density"
        const val EXTRA_DURATION = "duration"
        const val EXTRA_FILE_SIZE = "file_size"
        const val EXTRA_AUDIO_CAPTURED = "audio_captured"
        const val EXTRA_ERROR = "error"
    }
}
