/*
 * Caches remote images and videos as files for a React Native app, each under a name built from
 * the SHA-256 of its HTTP(S) URL plus a file extension. Every method exposed to JavaScript hands
 * its work to one shared four-thread pool and settles its promise from there. Writes for a URL
 * take one of 32 striped locks, go through a temporary file that is then renamed, and stamp the
 * modified time so it can serve as a last-used time. Pruning then removes stale files and the
 * least recently used ones. Stats and clearing also cover the context's general cache directory.
 */
package com.ralvenor

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The executor and the lock array sit in the companion object, so every instance of this module
 * shares the same threads and the same locks.
 */
class MediaCacheModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "MediaCacheModule"

  @ReactMethod
  fun getCachedImage(url: String, promise: Promise) {
    executor.execute {
      try {
        val file = imageCacheFile(url)
        if (file.isFile && file.length() > 0) {
          file.setLastModified(System.currentTimeMillis())
        }
        promise.resolve(if (file.isFile && file.length() > 0) Uri.fromFile(file).toString() else null)
      } catch (error: Exception) {
        promise.reject("IMAGE_CACHE_LOOKUP_FAILED", error.message ?: "Image cache lookup failed", error)
      }
    }
  }

  /**
   * Downloads only when forceRefresh is set or no non-empty file exists yet. Otherwise it touches
   * the existing file and resolves with its file URI without pruning.
   */
  @ReactMethod
  fun cacheImage(url: String, forceRefresh: Boolean, promise: Promise) {
    executor.execute {
      try {
        val target = imageCacheFile(url)
        // Striped lock so the same URL is never written by two tasks at once.
        val lockIndex = (url.hashCode() and Int.MAX_VALUE) % downloadLocks.size
        // Masking with Int.MAX_VALUE clears the sign bit, so a negative hash still gives a valid
        // index: a hash of -5 becomes 2147483643, and 2147483643 % 32 = 27. Different URLs can
        // share a stripe, which only serializes them.
        synchronized(downloadLocks[lockIndex]) {
          if (forceRefresh || !target.isFile || target.length() <= 0) {
            try {
              download(url, target, forceRefresh, MAX_IMAGE_BYTES, "Image")
            } catch (error: Exception) {
              // A failed forced refresh leaves the old file in place because download restores its
              // backup. The caller then gets the stale copy instead of a rejection.
              if (target.isFile && target.length() > 0) {
                promise.resolve(Uri.fromFile(target).toString())
                // Returning from the lambda also leaves the synchronized block, so the lock is
                // released and pruning is skipped.
                return@execute
              }
              throw error
            }
          } else {
            target.setLastModified(System.currentTimeMillis())
            promise.resolve(Uri.fromFile(target).toString())
            return@execute
          }
        }
        // The touch and the prune run after the lock is released, so the new file is the newest
        // entry and the last one eviction would pick.
        target.setLastModified(System.currentTimeMillis())
        pruneImageCache()
        promise.resolve(Uri.fromFile(target).toString())
      } catch (error: Exception) {
        promise.reject("IMAGE_CACHE_FAILED", error.message ?: "Image download failed", error)
      }
    }
  }

  @ReactMethod
  fun getCachedVideo(url: String, promise: Promise) {
    executor.execute {
      try {
        val file = videoCacheFile(url)
        if (file.isFile && file.length() > 0) {
          file.setLastModified(System.currentTimeMillis())
        }
        promise.resolve(if (file.isFile && file.length() > 0) Uri.fromFile(file).toString() else null)
      } catch (error: Exception) {
        promise.reject("VIDEO_CACHE_LOOKUP_FAILED", error.message ?: "Video cache lookup failed", error)
      }
    }
  }

  @ReactMethod
  fun cacheVideo(url: String, forceRefresh: Boolean, promise: Promise) {
    executor.execute {
      try {
        val target = videoCacheFile(url)
        val lockIndex = (url.hashCode() and Int.MAX_VALUE) % downloadLocks.size
        synchronized(downloadLocks[lockIndex]) {
          if (forceRefresh || !target.isFile || target.length() <= 0) {
            try {
              download(url, target, forceRefresh, MAX_VIDEO_BYTES, "Video")
            } catch (error: Exception) {
              if (target.isFile && target.length() > 0) {
                promise.resolve(Uri.fromFile(target).toString())
                return@execute
              }
              throw error
            }
          } else {
            target.setLastModified(System.currentTimeMillis())
            promise.resolve(Uri.fromFile(target).toString())
            return@execute
          }
        }
        target.setLastModified(System.currentTimeMillis())
        pruneVideoCache()
        promise.resolve(Uri.fromFile(target).toString())
      } catch (error: Exception) {
        promise.reject("VIDEO_CACHE_FAILED", error.message ?: "Video download failed", error)
      }
    }
  }

  @ReactMethod
  fun registerLocalImage(url: String, source: String, promise: Promise) {
    registerLocalMedia(url, source, true, promise)
  }

  @ReactMethod
  fun registerLocalVideo(url: String, source: String, promise: Promise) {
    registerLocalMedia(url, source, false, promise)
  }

  @ReactMethod
  fun getCacheStats(promise: Promise) {
    executor.execute {
      try {
        pruneImageCache()
        pruneVideoCache()
        promise.resolve(cacheStats())
      } catch (error: Exception) {
        promise.reject("MEDIA_CACHE_STATS_FAILED", error.message ?: "Unable to read cache size", error)
      }
    }
  }

  @ReactMethod
  fun clearCache(kind: String, promise: Promise) {
    executor.execute {
      try {
        when (kind) {
          "images" -> {
            clearDirectory(imageDirectory())
            promise.resolve(cacheStats())
          }
          "videos" -> {
            clearDirectory(videoDirectory())
            promise.resolve(cacheStats())
          }
          "other" -> {
            clearDirectory(reactContext.cacheDir)
            promise.resolve(cacheStats())
          }
          "all" -> {
            clearDirectory(imageDirectory())
            clearDirectory(videoDirectory())
            clearDirectory(reactContext.cacheDir)
            promise.resolve(cacheStats())
          }
          else -> throw IllegalArgumentException("Unknown cache type: " + kind)
        }
      } catch (error: Exception) {
        promise.reject("MEDIA_CACHE_CLEAR_FAILED", error.message ?: "Unable to clear cache", error)
      }
    }
  }

  private fun imageCacheFile(url: String): File {
    require(url.startsWith("http://") || url.startsWith("https://")) { "Only HTTP images can be cached" }
    val directory = imageDirectory()
    if (!directory.exists() && !directory.mkdirs()) throw IllegalStateException("Unable to create image cache directory")
    return File(directory, sha256(url) + extension(url, SUPPORTED_IMAGE_EXTENSIONS, ".img"))
  }

  private fun videoCacheFile(url: String): File {
    require(url.startsWith("http://") || url.startsWith("https://")) { "Only HTTP videos can be cached" }
    val directory = videoDirectory()
    if (!directory.exists() && !directory.mkdirs()) throw IllegalStateException("Unable to create video cache directory")
    return File(directory, sha256(url) + extension(url, SUPPORTED_VIDEO_EXTENSIONS, ".mp4"))
  }

  /**
   * Media lives under filesDir, not cacheDir, so clearing "other" never removes it.
   */
  private fun imageDirectory(): File = File(reactContext.filesDir, "media_cache/images")

  private fun videoDirectory(): File = File(reactContext.filesDir, "media_cache/videos")

  /**
   * Uses the same key, lock stripe, modified-time stamp and pruning as a download, so local and
   * downloaded entries behave alike afterwards.
   */
  private fun registerLocalMedia(url: String, source: String, image: Boolean, promise: Promise) {
    executor.execute {
      try {
        val target = if (image) imageCacheFile(url) else videoCacheFile(url)
        val maxBytes = if (image) MAX_IMAGE_BYTES else MAX_VIDEO_BYTES
        val lockIndex = (url.hashCode() and Int.MAX_VALUE) % downloadLocks.size
        // Copying under the URL's stripe keeps it from interleaving with a download of the same
        // URL.
        synchronized(downloadLocks[lockIndex]) { copyLocalSource(source, target, maxBytes) }
        target.setLastModified(System.currentTimeMillis())
        if (image) pruneImageCache() else pruneVideoCache()
        promise.resolve(Uri.fromFile(target).toString())
      } catch (error: Exception) {
        promise.reject("MEDIA_CACHE_REGISTER_FAILED", error.message ?: "Unable to register local media", error)
      }
    }
  }

  private fun copyLocalSource(source: String, target: File, maxBytes: Long) {
    val uri = Uri.parse(source)
    // A string with no scheme is treated as a plain path and file: as a path. Any other scheme,
    // such as content:, gives no File and is opened later through the content resolver.
    val sourceFile = when (uri.scheme) {
      null, "" -> File(source)
      "file" -> File(uri.path ?: "")
      else -> null
    }
    // If the source is already the cache file, nothing is copied. Copying it onto itself through a
    // temporary file would gain nothing.
    if (sourceFile != null && sourceFile.isFile && sourceFile.canonicalPath == target.canonicalPath) return
    // The nanoTime suffix keeps concurrent temporary names apart, and the .tmp ending makes
    // pruneDirectory skip the file.
    val temporary = File(target.parentFile, target.name + "." + System.nanoTime() + ".tmp")
    try {
      // A direct file stream is tried first. Otherwise the URI goes to the content resolver, and a
      // null stream from either ends in an exception.
      val copiedBytes = (sourceFile?.takeIf { it.isFile }?.inputStream()
        ?: reactContext.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Unable to open local media")).use { input ->
        temporary.outputStream().use { output ->
          val buffer = ByteArray(8192)
          var transferredBytes = 0L
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            transferredBytes += read
            // The limit is checked before each write, so an oversized source aborts before the
            // chunk that crosses maxBytes reaches the temporary file.
            if (transferredBytes > maxBytes) throw IllegalStateException("Local media is too large")
            output.write(buffer, 0, read)
          }
          // Syncing forces the bytes to storage before the rename makes them visible under the
          // cache name.
          output.fd.sync()
          transferredBytes
        }
      }
      if (copiedBytes <= 0) throw IllegalStateException("Local media is empty")
      // If rename fails, copying and then deleting gives the same end state by a slower route.
      if (!temporary.renameTo(target)) {
        temporary.copyTo(target, overwrite = true)
        temporary.delete()
      }
    } finally {
      // On any failure, including the size and empty checks, the partial temporary file is
      // removed.
      if (temporary.exists()) temporary.delete()
    }
  }

  private fun cacheStats(): WritableMap {
    val result = Arguments.createMap()
    val imageBytes = directorySize(imageDirectory())
    val videoBytes = directorySize(videoDirectory())
    val otherBytes = directorySize(reactContext.cacheDir)
    // Byte counts are sent as doubles because an Int would overflow past about 2 GiB. limitBytes
    // carries only the image cache limit.
    result.putDouble("imageBytes", imageBytes.toDouble())
    result.putDouble("videoBytes", videoBytes.toDouble())
    result.putDouble("otherBytes", otherBytes.toDouble())
    result.putDouble("totalBytes", (imageBytes + videoBytes + otherBytes).toDouble())
    result.putDouble("limitBytes", MAX_IMAGE_CACHE_BYTES.toDouble())
    result.putDouble("videoLimitBytes", MAX_VIDEO_CACHE_BYTES.toDouble())
    return result
  }

  private fun directorySize(directory: File): Long {
    if (!directory.exists()) return 0L
    // The walk is recursive, so nested folders in cacheDir are counted too.
    return directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
  }

  private fun clearDirectory(directory: File) {
    if (!directory.exists()) return
    directory.listFiles()?.forEach { child ->
      if (child.isDirectory) child.deleteRecursively() else child.delete()
    }
  }

  private fun pruneImageCache() {
    pruneDirectory(imageDirectory(), MAX_IMAGE_CACHE_BYTES, TARGET_IMAGE_CACHE_BYTES)
  }

  private fun pruneVideoCache() {
    pruneDirectory(videoDirectory(), MAX_VIDEO_CACHE_BYTES, TARGET_VIDEO_CACHE_BYTES)
  }

  // Drops expired entries, then evicts least recently used ones until the size is back under the target.
  private fun pruneDirectory(directory: File, maxBytes: Long, targetBytes: Long) {
    if (!directory.exists()) return
    val now = System.currentTimeMillis()
    // First pass: files whose modified time is more than 30 days old are deleted, whatever the
    // total size.
    directory.listFiles()
      ?.filter { it.isFile && !it.name.endsWith(".tmp") && now - it.lastModified() > MAX_CACHE_AGE_MS }
      ?.forEach { it.delete() }
    val files = directory.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }?.sortedBy { it.lastModified() } ?: return
    var totalBytes = files.sumOf { it.length() }
    // Eviction starts only above maxBytes and then goes down to the lower targetBytes, so it
    // doesn't run on every addition. For images at 260 MiB, the oldest files go until at most 220
    // MiB remain, which removes at least 40 MiB.
    if (totalBytes <= maxBytes) return
    for (file in files) {
      val size = file.length()
      // Only a successful delete lowers the total, so a file that can't be deleted doesn't count
      // as freed.
      if (file.delete()) totalBytes -= size
      if (totalBytes <= targetBytes) break
    }
  }

  /**
   * The body goes to a temporary file first, so a failed transfer never leaves a partial file
   * under the target name.
   */
  private fun download(url: String, target: File, replaceExisting: Boolean, maxBytes: Long, label: String) {
    val temporary = File(target.parentFile, target.name + "." + System.nanoTime() + ".tmp")
    var connection: HttpURLConnection? = null
    try {
      connection = URL(url).openConnection() as HttpURLConnection
      connection.instanceFollowRedirects = true
      connection.connectTimeout = 12_000
      connection.readTimeout = 30_000
      connection.useCaches = true
      connection.setRequestProperty("User-Agent", "Qchat-Android")
      connection.connect()
      val status = connection.responseCode
      if (status !in 200..299) throw IllegalStateException("$label request failed with HTTP $status")
      // contentLengthLong is -1 when the server gives no length, so this early check passes and
      // the byte count in the copy loop enforces the limit.
      val expectedBytes = connection.contentLengthLong
      if (expectedBytes > maxBytes) throw IllegalStateException("$label is too large to cache")
      val downloadedBytes = connection.inputStream.use { input ->
        temporary.outputStream().use { output ->
          val buffer = ByteArray(8192)
          var copiedBytes = 0L
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copiedBytes += read
            if (copiedBytes > maxBytes) throw IllegalStateException("$label is too large to cache")
            output.write(buffer, 0, read)
          }
          output.fd.sync()
          copiedBytes
        }
      }
      if (downloadedBytes <= 0) throw IllegalStateException("Downloaded $label is empty")
      // Without replaceExisting, an existing non-empty target wins and the fresh download is
      // thrown away.
      if (target.isFile && target.length() > 0 && !replaceExisting) {
        temporary.delete()
        return
      }
      // The previous copy is kept aside so it can be restored if the replacement fails.
      val backup = File(target.parentFile, target.name + ".bak")
      if (replaceExisting && target.isFile && target.length() > 0) {
        if (backup.exists()) backup.delete()
        if (!target.renameTo(backup)) throw IllegalStateException("Unable to preserve cached image")
      }
      try {
        if (!temporary.renameTo(target)) {
          temporary.copyTo(target, overwrite = true)
          temporary.delete()
        }
        // If the target is empty after the move, it is treated as a failure, which triggers the
        // restore from the backup.
        if (!target.isFile || target.length() <= 0) throw IllegalStateException("Cached $label is empty")
        if (backup.exists()) backup.delete()
      } catch (error: Exception) {
        // A half-written target is removed first so the backup can be renamed back into its place.
        if (target.exists()) target.delete()
        if (backup.exists()) backup.renameTo(target)
        throw error
      }
    } finally {
      connection?.disconnect()
      // Runs on success and on failure alike, closing the connection and removing any leftover
      // temporary file.
      if (temporary.exists()) temporary.delete()
    }
  }

  /**
   * Each byte formats as two lowercase hex digits, giving 64 characters for the 32-byte digest.
   */
  private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte) }

  private fun extension(
    url: String,
    supportedExtensions: List<String>,
    fallback: String,
  ): String {
    // A URL that can't be parsed gives an empty path, which matches no extension, so the fallback
    // is used.
    val path = try {
      URL(url).path.lowercase(Locale.ROOT)
    } catch (_: Exception) {
      ""
    }
    return supportedExtensions.firstOrNull { path.endsWith(".$it") }?.let { ".$it" } ?: fallback
  }

  companion object {
    /**
     * Each cache has a ceiling that starts eviction and a lower target that eviction stops at: 256
     * and 220 MiB for images, 2 GiB and 1600 MiB for videos. The per-file caps are 50 MiB and 1
     * GiB.
     */
    private const val MAX_IMAGE_CACHE_BYTES = 256L * 1024 * 1024
    private const val TARGET_IMAGE_CACHE_BYTES = 220L * 1024 * 1024
    private const val MAX_IMAGE_BYTES = 50L * 1024 * 1024
    private const val MAX_VIDEO_CACHE_BYTES = 2L * 1024 * 1024 * 1024
    private const val TARGET_VIDEO_CACHE_BYTES = 1_600L * 1024 * 1024
    private const val MAX_VIDEO_BYTES = 1_024L * 1024 * 1024
    /**
     * This equals 2,592,000,000 ms, which is 30 days.
     */
    private const val MAX_CACHE_AGE_MS = 30L * 24 * 60 * 60 * 1000
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val SUPPORTED_IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif")
    private val SUPPORTED_VIDEO_EXTENSIONS = listOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")
    /**
     * There are 32 stripes, so at most 32 different URLs can be written at once.
     */
    private val downloadLocks = Array(32) { Any() }
  }
}
