/*
 * Checks the media cache and video thumbnail modules. Remote images and videos are either
 * downloaded from a LocalServer that serves fixed byte arrays, or a local file is registered under
 * a remote URL; afterwards, looking up that URL resolves the same cached file URI. Images and
 * videos have different sizes, 1000 and 3000 bytes, so the stats test can tell the kinds apart,
 * and a stray file in cacheDir counts as other bytes. The thumbnail test registers a frame with
 * the metadata retriever shadow so that the module has a picture to save.
 */
package com.ralvenor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val cache by lazy { module<MediaCacheModule>() }
  /**
   * With a 500-byte stray file these sizes add up to 4500 in total.
   */
  private val image = ByteArray(1_000) { 1 }
  private val video = ByteArray(3_000) { 2 }

  /**
   * Cached results are file URI strings, and this parses them to a File.
   */
  private fun fileOf(uri: Any?) = File(Uri.parse(uri as String).path!!)

  @Test
  fun imagesAreDownloadedOrRegisteredThenFound() {
    LocalServer(mapOf("/a.jpg" to image)).use { server ->
      val url = server.url("/a.jpg")
      // An image that has not been cached yet resolves null instead of rejecting.
      assertNull(call { cache.getCachedImage(url, it) }.resolved())
      val cached = call { cache.cacheImage(url, false, it) }.resolved()
      // The cached file holds exactly the bytes the server sent.
      assertTrue(image.contentEquals(fileOf(cached).readBytes()))
      assertEquals(cached, call { cache.getCachedImage(url, it) }.resolved())
      // A path the server does not serve rejects.
      assertEquals("IMAGE_CACHE_FAILED", call { cache.cacheImage(server.url("/missing.png"), false, it) }.rejected())
    }
    val local = File(context.filesDir, "shot.png").apply { writeBytes(image) }
    // Registering makes the remote URL resolve to a cached copy without any download.
    val registered = call { cache.registerLocalImage("https://cdn.example/shot.png", local.path, it) }.resolved()
    assertEquals(registered, call { cache.getCachedImage("https://cdn.example/shot.png", it) }.resolved())
    // A file: source is not downloaded, and an ftp remote URL cannot be registered.
    assertEquals("IMAGE_CACHE_FAILED", call { cache.cacheImage("file:///sdcard/a.jpg", false, it) }.rejected())
    assertEquals("MEDIA_CACHE_REGISTER_FAILED", call { cache.registerLocalImage("ftp://a/b.png", local.path, it) }.rejected())
  }

  @Test
  fun videosAreDownloadedOrRegisteredThenFound() {
    LocalServer(mapOf("/v.mp4" to video)).use { server ->
      val url = server.url("/v.mp4")
      val cached = call { cache.cacheVideo(url, false, it) }.resolved()
      // The cached video keeps its .mp4 extension.
      assertTrue(fileOf(cached).name.endsWith(".mp4"))
      assertEquals(cached, call { cache.getCachedVideo(url, it) }.resolved())
    }
    val local = File(context.filesDir, "clip.mov").apply { writeBytes(video) }
    val registered = call { cache.registerLocalVideo("https://cdn.example/clip.mov", Uri.fromFile(local).toString(), it) }.resolved()
    assertEquals(registered, call { cache.getCachedVideo("https://cdn.example/clip.mov", it) }.resolved())
    assertEquals("VIDEO_CACHE_FAILED", call { cache.cacheVideo("content://media/1", false, it) }.rejected())
    val empty = File(context.filesDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
    // An empty source file cannot be registered.
    assertEquals("MEDIA_CACHE_REGISTER_FAILED", call { cache.registerLocalVideo("https://cdn.example/e.mp4", empty.path, it) }.rejected())
  }

  @Test
  fun statsCountEachKindAndClearEmptiesIt() {
    val imageSource = File(context.filesDir, "i.jpg").apply { writeBytes(image) }
    val videoSource = File(context.filesDir, "v.mp4").apply { writeBytes(video) }
    call { cache.registerLocalImage("https://cdn.example/i.jpg", imageSource.path, it) }.resolved()
    call { cache.registerLocalVideo("https://cdn.example/v.mp4", videoSource.path, it) }.resolved()
    // A file outside the image and video caches is counted under otherBytes.
    File(context.cacheDir, "other.bin").writeBytes(ByteArray(500))

    val stats = call { cache.getCacheStats(it) }.resolved().asMap()
    assertEquals(1_000.0, stats["imageBytes"])
    assertEquals(3_000.0, stats["videoBytes"])
    assertEquals(500.0, stats["otherBytes"])
    assertEquals(4_500.0, stats["totalBytes"])

    // Clearing resolves fresh stats; "images" empties only the image bytes and leaves videos at
    // 3000.
    val cleared = call { cache.clearCache("images", it) }.resolved().asMap()
    assertEquals(0.0, cleared["imageBytes"])
    assertEquals(3_000.0, cleared["videoBytes"])
    // "all" also clears the other bytes, so the total drops to 0.
    assertEquals(0.0, call { cache.clearCache("all", it) }.resolved().asMap()["totalBytes"])
    // An unknown kind rejects.
    assertEquals("MEDIA_CACHE_CLEAR_FAILED", call { cache.clearCache("music", it) }.rejected())
  }

  @Test
  fun thumbnailOfTheFirstFrameIsCachedAsJpeg() {
    val thumbnails = module<VideoThumbnailModule>()
    val source = Uri.fromFile(File(context.filesDir, "movie.mp4").apply { writeBytes(video) })
    // A 32x24 frame at time 0 is what the module will decode from this source.
    ShadowMediaMetadataRetriever.addFrame(
      DataSource.toDataSource(context, source), 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888),
    )

    val thumbnail = call { thumbnails.createThumbnail(source.toString(), it) }.resolved()
    val file = fileOf(thumbnail)
    // Thumbnails are stored as JPEG files in a video_thumbnails directory.
    assertEquals("video_thumbnails", file.parentFile!!.name)
    assertTrue(file.name.endsWith(".jpg") && file.length() > 0)
    // A second request for the same source resolves the same thumbnail URI.
    assertEquals(thumbnail, call { thumbnails.createThumbnail(source.toString(), it) }.resolved())
    // A file that does not exist and has no registered frame rejects.
    val unreadable = Uri.fromFile(File(context.filesDir, "broken.mp4")).toString()
    assertEquals("VIDEO_THUMBNAIL_FAILED", call { thumbnails.createThumbnail(unreadable, it) }.rejected())
  }
}
