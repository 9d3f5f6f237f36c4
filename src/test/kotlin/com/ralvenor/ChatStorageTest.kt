/*
 * Exercises the chat storage module for account "a" and peer "p": messages go in as one JSON array
 * string, then are read back, paged from a server id, replaced from an anchor, deleted by several
 * keys and pruned from the outbox, while offline snapshots and queued offline mutations are
 * checked on their own. Each test passes the module method's promise argument through call and
 * reads the outcome with resolved, or the error code with rejected. Deletion also removes the
 * message's files, but only those inside the app cache directory.
 */
package com.ralvenor

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatStorageTest {
  /**
   * Robolectric's application context; the deletion test writes files into its cache and files
   * directories.
   */
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * Built on first use within each test.
   */
  private val storage by lazy { module<ChatStorageModule>() }

  /**
   * The map's base keys are localKey, localCreatedAt and type "text"; extra pairs come later in
   * the sum, so they win on a clash, e.g. "type" to "image" replaces "text". serverId is stored as
   * a string and left out entirely when null, which marks a local-only message.
   */
  private fun message(localKey: String, serverId: Long?, createdAt: Long, vararg extra: Pair<String, Any>) =
    JSONObject(mapOf("localKey" to localKey, "localCreatedAt" to createdAt, "type" to "text") + extra).apply {
      serverId?.let { put("serverId", it.toString()) }
    }

  private fun upsert(vararg messages: JSONObject) =
    call { storage.upsertMessages("a", "p", JSONArray(messages.toList()).toString(), it) }.resolved()

  /**
   * Casts the resolved result to a String, parses it as a JSON array and keeps each row's localKey
   * in the returned order.
   */
  private fun keys(json: Any?): List<String> = JSONArray(json as String).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("localKey") } }

  @Test
  fun messagesRoundTripInOrder() {
    // Rows are inserted out of order, one of them without a server id.
    assertEquals(3, upsert(message("k2", 20, 2_000), message("k1", 10, 1_000), message("local", null, 3_000)))
    assertEquals(listOf("k1", "k2", "local"), keys(call { storage.loadMessages("a", "p", 50.0, it) }.resolved()))
    // Only k1 (server id 10) lies before anchor "20"; k2 itself and the id-less "local" row are
    // both left out.
    assertEquals(listOf("k1"), keys(call { storage.loadMessagesBefore("a", "p", "20", 50.0, it) }.resolved()))
    // The range spans server ids 10 to 20; the row without an id does not affect either end.
    val range = JSONObject(call { storage.getStoredRange("a", "p", it) }.resolved() as String)
    assertEquals(10L, range.getLong("first_server_id"))
    assertEquals(20L, range.getLong("last_server_id"))

    val page = JSONArray(listOf(message("k3", 30, 4_000))).toString()
    // Replacing from anchor "20" drops k2 (id 20) and inserts k3, while k1 and the local row
    // survive; the resolved value 1 is the size of the page.
    assertEquals(1, call { storage.replaceLatestMessages("a", "p", "20", page, it) }.resolved())
    assertEquals(listOf("k1", "k3", "local"), keys(call { storage.loadMessages("a", "p", 50.0, it) }.resolved()))
    // A non-numeric anchor rejects, with a separate code for replace and for read.
    assertEquals("CHAT_STORAGE_REPLACE_FAILED", call { storage.replaceLatestMessages("a", "p", "x", page, it) }.rejected())
    assertEquals("CHAT_STORAGE_READ_FAILED", call { storage.loadMessagesBefore("a", "p", "x", 5.0, it) }.rejected())
  }

  @Test
  fun deletionsRemoveRowsAndTheirCacheFilesOnly() {
    // Four cache files, one for each message, all expected to be deleted with their rows.
    val cached = (1..4).map { File(context.cacheDir, "m$it.jpg").apply { writeText("x") } }
    // Lives outside the cache directory, so it must survive even though k3 references it.
    val outside = File(context.filesDir, "keep.jpg").apply { writeText("x") }
    upsert(
      message("k1", 1, 1_000, "senderId" to "bob", "content" to cached[0].path),
      message("k2", 2, 2_000, "content" to "file://${cached[1].path}"),
      message("k3", null, 3_000, "content" to outside.path, "extra" to JSONObject(mapOf("local_uri" to cached[2].path))),
      message("k4", 4, 9_000, "content" to cached[3].path),
    )
    assertEquals(1, call { storage.deleteMessagesBySender("a", "p", "bob", it) }.resolved())
    // The non-numeric "x" is skipped rather than failing the call, so only id 2 is removed.
    assertEquals(1, call { storage.deleteMessagesByServerIds("a", "p", "[\"2\",\"x\"]", it) }.resolved())
    // The empty key matches nothing.
    assertEquals(1, call { storage.deleteMessagesByLocalKeys("a", "p", "[\"k3\",\"\"]", it) }.resolved())
    // The time cutoff is inclusive: 8999 leaves k4 (created at 9000) in place, and 9000 removes
    // it.
    assertEquals(0, call { storage.deleteMessagesThroughTime("a", "p", 8_999.0, it) }.resolved())
    assertEquals(1, call { storage.deleteMessagesThroughTime("a", "p", 9_000.0, it) }.resolved())
    assertTrue(cached.none { it.exists() })
    assertTrue(outside.exists())
    assertEquals("[]", call { storage.loadMessages("a", "p", 50.0, it) }.resolved())
  }

  @Test
  fun pruneRemovesOnlyStuckMediaBeforeTheCutoff() {
    // Of these rows only "img" is a failed image, created before 5000, without a server id; "txt"
    // is text, "new" is after the cutoff and "sent" has already been sent.
    upsert(
      message("img", null, 1_000, "type" to "image", "status" to "failed"),
      message("txt", null, 1_000, "type" to "text", "status" to "failed"),
      message("new", null, 9_000, "type" to "video", "status" to "sending"),
      message("sent", 5, 1_000, "type" to "image", "status" to "sent"),
    )
    // The prune takes no account or peer, only the cutoff time.
    assertEquals(1, call { storage.pruneExpiredOutbox(5_000.0, it) }.resolved())
    assertEquals(listOf("sent", "txt", "new"), keys(call { storage.loadMessages("a", "p", 50.0, it) }.resolved()))
  }

  @Test
  fun offlineSnapshotsRoundTripAndOldOnesAreDropped() {
    // Timestamps cross the module boundary as Double milliseconds.
    val now = System.currentTimeMillis().toDouble()
    assertEquals(true, call { storage.putOfflineSnapshot("a", "feed", "{\"n\":1}", now, it) }.resolved())
    val snapshot = JSONObject(call { storage.getOfflineSnapshot("a", "feed", it) }.resolved() as String)
    assertEquals("{\"n\":1}", snapshot.getString("payload"))
    assertEquals(now.toLong(), snapshot.getLong("saved_at"))
    // A snapshot saved 31 days ago is too old to be returned.
    call { storage.putOfflineSnapshot("a", "old", "{}", now - 31.0 * 24 * 3600 * 1000, it) }.resolved()
    assertEquals("{}", call { storage.getOfflineSnapshot("a", "old", it) }.resolved())
    assertEquals("{}", call { storage.getOfflineSnapshot("b", "feed", it) }.resolved())
  }

  @Test
  fun offlineMutationsQueueInCreatedOrder() {
    // Every mutation is a POST to /m/<id> with empty JSON bodies, queued for account "a".
    fun enqueue(id: String, createdAt: Double) =
      call { storage.enqueueOfflineMutation("a", id, "POST", "/m/$id", "{}", "{}", createdAt, it) }.resolved()
    // Loads up to 10 queued rows for account "a".
    fun load() = JSONArray(call { storage.loadOfflineMutations("a", 10.0, it) }.resolved() as String)

    enqueue("m2", 2_000.0)
    enqueue("m1", 1_000.0)
    // Records attempt 3 with a 600-character error.
    call { storage.updateOfflineMutationAttempt("a", "m1", 3.0, 5_000.0, "e".repeat(600), it) }.resolved()
    var rows = load()
    assertEquals(listOf("m1", "m2"), (0 until rows.length()).map { rows.getJSONObject(it).getString("id") })
    // The method is stored lowercased.
    assertEquals("post", rows.getJSONObject(0).getString("method"))
    // The error is cut to its first 500 characters.
    assertEquals(500, rows.getJSONObject(0).getString("last_error").length)
    assertEquals(3, rows.getJSONObject(0).getInt("attempts"))

    // Queuing an existing id again keeps its original created_at of 1000 but resets attempts to 0
    // and clears last_error.
    enqueue("m1", 9_000.0)
    rows = load()
    assertEquals(1_000L, rows.getJSONObject(0).getLong("created_at"))
    assertEquals(0, rows.getJSONObject(0).getInt("attempts"))
    assertFalse(rows.getJSONObject(0).has("last_error"))

    // Deleting resolves the number of rows removed, and m2 remains.
    assertEquals(1, call { storage.deleteOfflineMutation("a", "m1", it) }.resolved())
    assertEquals(1, load().length())
  }
}
