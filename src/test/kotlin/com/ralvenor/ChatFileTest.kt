package com.ralvenor

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ChatFileTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val files by lazy { module<ChatFileModule>() }

  private fun cached(name: String, bytes: ByteArray) =
    File(context.cacheDir, "chat_files/outgoing/$name").apply {
      parentFile!!.mkdirs()
      writeBytes(bytes)
    }

  @Test
  fun pickedFileIsCopiedIntoTheCacheAndDescribed() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun pick(result: Int, uri: Uri?) = call { files.pickFile(it) }.also {
      val request = shadowOf(activity).nextStartedActivityForResult
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
      shadowOf(activity).receiveResult(request.intent, result, Intent().setData(uri))
    }
    val notes = File(context.filesDir, "notes.txt").apply { writeText("hello") }

    val picked = pick(Activity.RESULT_OK, Uri.fromFile(notes)).resolved().asMap()
    assertTrue(File(Uri.parse(picked["uri"] as String).path!!).path.startsWith(File(context.cacheDir, "chat_files/outgoing").path))
    assertEquals("notes.txt", picked["name"])
    assertEquals(5.0, picked["size"])
    assertEquals("text/plain", picked["mime_type"])
    assertEquals("txt", picked["extension"])
    assertEquals("CHAT_FILE_CANCELLED", pick(Activity.RESULT_CANCELED, null).rejected())
    val tool = File(context.filesDir, "tool.exe").apply { writeText("MZ") }
    assertEquals("CHAT_FILE_UNSUPPORTED", pick(Activity.RESULT_OK, Uri.fromFile(tool)).rejected())
  }

  @Test
  fun openFileOffersAViewerAFileProviderUri() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val pdf = Uri.fromFile(cached("report.pdf", "%PDF-1.4".toByteArray())).toString()
    assertEquals("CHAT_FILE_NO_VIEWER", call { files.openFile(pdf, "report.pdf", null, it) }.rejected())

    val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
    shadowOf(context.packageManager).addActivityIfNotPresent(viewer)
    shadowOf(context.packageManager).addIntentFilterForActivity(
      viewer,
      IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("application/pdf")
      },
    )
    assertEquals(true, call { files.openFile(pdf, "report.pdf", null, it) }.resolved())
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("content", view.data?.scheme)
    assertEquals("com.ralvenor.fileprovider", view.data?.authority)
  }

  @Test
  fun textPreviewDecodesUtf8BomAndGb18030() {
    fun read(name: String, bytes: ByteArray) =
      call { files.readTextFile(Uri.fromFile(cached(name, bytes)).toString(), name, null, it) }
    assertEquals("你好 world", read("a.txt", "你好 world".toByteArray()).resolved())
    assertEquals("bom", read("b.md", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "bom".toByteArray()).resolved())
    assertEquals("中文内容", read("c.log", "中文内容".toByteArray(Charset.forName("GB18030"))).resolved())
    assertEquals("CHAT_FILE_PREVIEW_UNSUPPORTED", read("d.pdf", "%PDF".toByteArray()).rejected())
    val outside = File(context.filesDir, "e.txt").apply { writeText("x") }
    assertEquals("CHAT_FILE_INVALID_PATH", call { files.readTextFile(Uri.fromFile(outside).toString(), null, null, it) }.rejected())
  }

  @Test
  fun previewDownloadSendsAuthorizationAndIsCached() {
    LocalServer(mapOf("/doc.txt" to "remote".toByteArray())).use { server ->
      val preview = call { files.preparePreviewFile(server.url("/doc.txt"), "doc.txt", null, "Bearer t1", it) }.resolved().asMap()
      assertEquals("remote", File(preview["path"] as String).readText())
      assertEquals(listOf("Bearer t1"), server.authorizations)
      call { files.preparePreviewFile(server.url("/doc.txt"), "doc.txt", null, "Bearer t1", it) }.resolved()
      assertEquals(1, server.authorizations.size)
      assertEquals("CHAT_FILE_SOURCE_UNAVAILABLE", call { files.preparePreviewFile(server.url("/gone.txt"), null, null, null, it) }.rejected())
    }
  }

  @Test
  fun savedFileLandsInDownloadsWithProgress() {
    Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
    val bytes = ByteArray(300_000) { it.toByte() }
    val source = Uri.fromFile(cached("big.zip", bytes)).toString()

    val saved = call { files.saveFile(source, "big.zip", null, "r1", it) }.resolved().asMap()
    assertEquals(false, saved["alreadyExists"])
    assertEquals("Download/Qchat", saved["directory"])
    assertEquals(300_000.0, saved["written"])
    assertEquals(saved["total"], saved["written"])
    val row = Downloads.rows.values.single()
    assertEquals("Download/Qchat/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    assertTrue(bytes.contentEquals(Downloads.file(context, row).readBytes()))
    val progress = events("ChatFileSaveProgress").map { it.asMap()["percent"] as Int }
    assertEquals(100, progress.last())
    assertEquals(progress.sorted(), progress)

    assertEquals(true, call { files.saveFile(source, "big.zip", null, "r2", it) }.resolved().asMap()["alreadyExists"])
  }

  /** The device's MediaStore Downloads collection, keeping its rows in memory and files under filesDir. */
  class Downloads : ContentProvider() {
    companion object {
      val rows = LinkedHashMap<Long, ContentValues>()

      fun file(context: Context, row: ContentValues) =
        File(context.filesDir, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    init {
      rows.clear()
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
      val row = ContentValues(values)
      row.put(MediaStore.MediaColumns.RELATIVE_PATH, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).trimEnd('/') + "/")
      val id = rows.size + 1L
      rows[id] = row
      file(context!!, row).parentFile!!.mkdirs()
      return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
      MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply {
        rows.filterValues {
          it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == args?.get(0) &&
            it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == args?.get(1)
        }.keys.forEach { addRow(arrayOf(it)) }
      }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
      rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
      return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(file(context!!, rows.getValue(ContentUris.parseId(uri))), ParcelFileDescriptor.parseMode(mode))
  }
}
