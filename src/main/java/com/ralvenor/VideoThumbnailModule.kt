/*
 * Produces a JPEG thumbnail from a video's first sync frame and returns its file URI. Thumbnails
 * are cached in the app cache under a SHA-256 hash of the source string. Work runs on a two-thread
 * pool shared by all module instances, so the bridge call returns at once and the promise settles
 * later. A cached non-empty file is returned without opening the video.
 */
package com.ralvenor

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

class VideoThumbnailModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private val executor = Executors.newFixedThreadPool(2)
  }

  override fun getName(): String = "VideoThumbnailModule"

  @ReactMethod
  fun createThumbnail(source: String, promise: Promise) {
    executor.execute {
      val retriever = MediaMetadataRetriever()
      try {
        val cacheDir = File(reactContext.cacheDir, "video_thumbnails")
        if (!cacheDir.exists()) {
          cacheDir.mkdirs()
        }

        val outputFile = File(cacheDir, "${sha256(source)}.jpg")
        // A zero-length file counts as missing and is regenerated.
        if (outputFile.isFile && outputFile.length() > 0) {
          promise.resolve(Uri.fromFile(outputFile).toString())
          return@execute
        }

        val sourceUri = Uri.parse(source)
        // Remote URLs use the string overload; other sources, such as content or file URIs, are
        // resolved through the context.
        if (source.startsWith("http://") || source.startsWith("https://")) {
          retriever.setDataSource(source, emptyMap())
        } else {
          retriever.setDataSource(reactContext, sourceUri)
        }

        // Time 0 with OPTION_CLOSEST_SYNC picks the sync frame nearest the start.
        val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
          ?: throw IllegalStateException("Unable to read the first video frame")

        // Encoded into a temporary file that is renamed into place, so a failed or concurrent
        // write never leaves a partial file under the cache name.
        val partialFile = File.createTempFile(outputFile.name, ".part", cacheDir)
        try {
          partialFile.outputStream().use { outputStream ->
            val didCompress = frame.compress(Bitmap.CompressFormat.JPEG, 82, outputStream)
            if (!didCompress) {
              throw IllegalStateException("Unable to encode the video thumbnail")
            }
          }
          if (!partialFile.renameTo(outputFile)) {
            throw IllegalStateException("Unable to store the video thumbnail")
          }
        } finally {
          // After a successful rename the temporary path no longer exists, so this delete only
          // removes leftovers from a failed write.
          partialFile.delete()
        }
        frame.recycle()

        promise.resolve(Uri.fromFile(outputFile).toString())
      } catch (error: Exception) {
        promise.reject("VIDEO_THUMBNAIL_FAILED", error.message ?: "Video thumbnail failed", error)
      } finally {
        // Release runs on every path, including cache hits.
        retriever.release()
      }
    }
  }

  /**
   * Hex-encodes the digest as 64 lowercase characters, two per byte, giving a fixed-length file
   * name for any source string.
   */
  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return digest.joinToString("") { byte -> "%02x".format(byte) }
  }
}
