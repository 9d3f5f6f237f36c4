/*
 * Stores chat messages, offline snapshots and queued offline requests in a local SQLite database
 * and exposes them to React Native JavaScript as promise-returning bridge methods. Each bridge
 * method hands its body to one shared single-thread executor, so calls run one at a time in
 * arrival order, and the lazily opened database is only used from that thread. Message rows are
 * keyed by account, peer and message key, keep the JSON payload as text, and are read back oldest
 * first by a sort value. The delete and prune methods first read the affected payloads to remove
 * media files they reference inside the app cache directory, then drop the rows.
 */
package com.ralvenor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge module called from JavaScript; every result or failure goes back through the Promise
 * passed last to each method, and structured data travels as JSON strings rather than bridge maps.
 */
class ChatStorageModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Opened on first access, which always happens inside an executor task, so creating or
     * upgrading the schema runs off the calling thread; later tasks reuse the same writable
     * handle.
     */
    private val database: SQLiteDatabase by lazy { ChatDatabase(reactContext).writableDatabase }

    override fun getName() = "ChatStorageModule"

    /**
     * Writes a JSON array of message objects for one account and peer, inserting or replacing each
     * by its message key inside one transaction, so either every row lands or none does. Resolves
     * with the array length, which counts skipped entries too: for three entries where one has no
     * key, two rows are written and 3 is returned. Rejects on unparsable JSON or any database
     * error.
     */
    @ReactMethod
    fun upsertMessages(accountId: String, peerKey: String, payload: String, promise: Promise) {
        executor.execute {
            try {
                val messages = JSONArray(payload)
                database.beginTransaction()
                try {
                    for (index in 0 until messages.length()) {
                        // Entries that are not JSON objects are skipped silently.
                        val message = messages.optJSONObject(index) ?: continue
                        // The key falls back to "id" when "localKey" is blank, so a message known
                        // only by id "42" is stored under key "42"; with neither field it cannot
                        // be addressed and is skipped.
                        val localKey = message.optString("localKey").ifBlank { message.optString("id") }
                        if (localKey.isBlank()) continue
                        // A server id must parse as a whole number; "abc" or a missing value gives
                        // null, and the row is then excluded from every query that requires
                        // server_id IS NOT NULL.
                        val serverId = message.optString("serverId").ifBlank { message.optString("id") }.toLongOrNull()
                        // A missing or non-numeric creation time falls back to the current clock,
                        // and that value is what the time-based delete and the outbox prune
                        // compare against.
                        val createdAt = message.optLong("localCreatedAt", System.currentTimeMillis())
                        // Server rows sort by their id and local rows by creation time scaled by
                        // 1000, both in one column: a local message created at 5,000 ms gets sort
                        // value 5,000,000.
                        val sortValue = serverId ?: (createdAt * 1000L)
                        val status = message.optString("status", "sent")
                        val values = ContentValues().apply {
                            put("account_id", accountId)
                            put("peer_key", peerKey)
                            put("message_key", localKey)
                            if (serverId == null) putNull("server_id") else put("server_id", serverId)
                            put("sort_value", sortValue)
                            put("payload", message.toString())
                            put("status", status)
                            put("local_created_at", createdAt)
                            put("updated_at", System.currentTimeMillis())
                        }
                        // REPLACE removes any existing row with the same account, peer and message
                        // key before inserting, so every column, status and creation time
                        // included, is overwritten by this payload.
                        database.insertWithOnConflict(
                            "chat_messages",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE,
                        )
                    }
                    // Marks the work committed; if an exception skips this line, endTransaction in
                    // the finally block rolls back every row written in this call.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                promise.resolve(messages.length())
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_WRITE_FAILED", error.message ?: "Unable to store chat messages", error)
            }
        }
    }

    /**
     * Replaces the newest stored page: within one transaction it deletes every server-numbered row
     * whose id is at or above firstServerId, then writes the given messages. Example: stored ids
     * 90, 100 and 120 with firstServerId "100" keep 90, drop 100 and 120, then add the payload
     * rows. Rows without a server id are not matched by this delete. Resolves with the array
     * length.
     */
    @ReactMethod
    fun replaceLatestMessages(
        accountId: String,
        peerKey: String,
        firstServerId: String,
        payload: String,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val messages = JSONArray(payload)
                // Parsed before the transaction starts, so a non-numeric cursor rejects the
                // promise without touching the database.
                val firstId = firstServerId.toLongOrNull() ?: throw IllegalArgumentException("Invalid latest message cursor")
                database.beginTransaction()
                try {
                    // The id is bound as text, but the INTEGER affinity of server_id makes SQLite
                    // compare numerically, so "100" counts as above 99.
                    database.delete(
                        "chat_messages",
                        "account_id = ? AND peer_key = ? AND server_id IS NOT NULL AND server_id >= ?",
                        arrayOf(accountId, peerKey, firstId.toString()),
                    )
                    // The helper opens no transaction of its own, so this delete and these writes
                    // commit or roll back together.
                    upsertMessagesInTransaction(accountId, peerKey, messages)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                promise.resolve(messages.length())
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_REPLACE_FAILED", error.message ?: "Unable to replace latest chat messages", error)
            }
        }
    }

    /**
     * Removes every server-numbered message in the conversation whose payload names the given
     * sender, along with cache files the payload points at. Matching is an exact string comparison
     * done in Kotlin after loading each payload, because the sender lives only inside the JSON
     * text. Rows without a server id and rows whose payload does not parse are kept.
     */
    @ReactMethod
    fun deleteMessagesBySender(
        accountId: String,
        peerKey: String,
        senderId: String,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val keysToDelete = mutableListOf<String>()
                database.query(
                    "chat_messages",
                    arrayOf("message_key", "payload"),
                    "account_id = ? AND peer_key = ? AND server_id IS NOT NULL",
                    arrayOf(accountId, peerKey),
                    null,
                    null,
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // A payload that fails to parse cannot be matched, so its row stays.
                        val payload = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
                        // Accepts either a camel-case or a snake-case sender field; the snake-case
                        // one is read only when the first is blank or absent.
                        val payloadSenderId = payload.optString("senderId").ifBlank { payload.optString("sender_id") }
                        if (payloadSenderId == senderId) {
                            keysToDelete.add(cursor.getString(0))
                            // Files go while the cursor is still being read, before the row
                            // deletes below; a rollback of those deletes leaves the files gone.
                            deleteAppCacheFile(payload.optString("content"))
                            deleteAppCacheFile(payload.optJSONObject("extra")?.optString("thumbnail_url").orEmpty())
                        }
                    }
                }

                // All matched rows are removed in one transaction, one delete per composite key.
                database.beginTransaction()
                try {
                    keysToDelete.forEach { messageKey ->
                        database.delete(
                            "chat_messages",
                            "account_id = ? AND peer_key = ? AND message_key = ?",
                            arrayOf(accountId, peerKey, messageKey),
                        )
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Resolves with the number of keys matched during the scan, not the sum of delete
                // results.
                promise.resolve(keysToDelete.size)
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_DELETE_FAILED", error.message ?: "Unable to delete destroyed chat messages", error)
            }
        }
    }

    /**
     * Deletes messages by server id for one conversation and removes the content and thumbnail
     * cache files their payloads reference, resolving with the number of rows deleted. Entries
     * that do not parse as whole numbers are dropped and duplicates merged, so ["5", "5", "x"]
     * deletes at most one row. An empty list still opens and commits an empty transaction and
     * resolves 0.
     */
    @ReactMethod
    fun deleteMessagesByServerIds(
        accountId: String,
        peerKey: String,
        serverIdsPayload: String,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val serverIds = JSONArray(serverIdsPayload)
                val ids = (0 until serverIds.length())
                    .mapNotNull { index -> serverIds.optString(index).toLongOrNull() }
                    .distinct()
                var deleted = 0
                database.beginTransaction()
                try {
                    // Chunks of 500 ids keep each statement at 502 bound arguments, under the
                    // 999-parameter default of older SQLite releases.
                    ids.chunked(500).forEach { chunk ->
                        val placeholders = chunk.joinToString(",") { "?" }
                        // Account and peer come first to match the first two placeholders; the ids
                        // follow in the order of the IN list.
                        val arguments = arrayOf(accountId, peerKey) + chunk.map(Long::toString)
                        // The read uses the same filter and arguments as the delete below, so the
                        // files cleaned belong to exactly the rows removed in this chunk.
                        database.query(
                            "chat_messages",
                            arrayOf("payload"),
                            "account_id = ? AND peer_key = ? AND server_id IN ($placeholders)",
                            arguments,
                            null,
                            null,
                            null,
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                                deleteAppCacheFile(payload.optString("content"))
                                deleteAppCacheFile(payload.optJSONObject("extra")?.optString("thumbnail_url").orEmpty())
                            }
                        }
                        // Sums the per-chunk delete counts; ids with no stored row add nothing.
                        deleted += database.delete(
                            "chat_messages",
                            "account_id = ? AND peer_key = ? AND server_id IN ($placeholders)",
                            arguments,
                        )
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                promise.resolve(deleted)
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_DELETE_FAILED", error.message ?: "Unable to delete local chat messages", error)
            }
        }
    }

    /**
     * Deletes messages by local message key and removes the cache files their payloads reference,
     * checking the content plus four extra fields, more than the other delete methods look at.
     * Blank keys are dropped and duplicates merged before chunking; resolves with the number of
     * rows deleted.
     */
    @ReactMethod
    fun deleteMessagesByLocalKeys(
        accountId: String,
        peerKey: String,
        localKeysPayload: String,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val keys = JSONArray(localKeysPayload)
                    .let { array -> (0 until array.length()).map { array.optString(it) } }
                    .filter { it.isNotBlank() }
                    .distinct()
                var deleted = 0
                database.beginTransaction()
                try {
                    // As with server ids, 500 keys per chunk bound the number of arguments in each
                    // statement.
                    keys.chunked(500).forEach { chunk ->
                        val placeholders = chunk.joinToString(",") { "?" }
                        val arguments = arrayOf(accountId, peerKey) + chunk
                        database.query(
                            "chat_messages",
                            arrayOf("payload"),
                            "account_id = ? AND peer_key = ? AND message_key IN ($placeholders)",
                            arguments,
                            null,
                            null,
                            null,
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                                deleteAppCacheFile(payload.optString("content"))
                                // Each missing field yields an empty string, which
                                // deleteAppCacheFile ignores, so payloads without an extra object
                                // or without some of these fields need no special handling.
                                val extra = payload.optJSONObject("extra")
                                deleteAppCacheFile(extra?.optString("thumbnail_url").orEmpty())
                                deleteAppCacheFile(extra?.optString("thumb_url").orEmpty())
                                deleteAppCacheFile(extra?.optString("local_uri").orEmpty())
                                deleteAppCacheFile(extra?.optString("original_local_uri").orEmpty())
                            }
                        }
                        deleted += database.delete(
                            "chat_messages",
                            "account_id = ? AND peer_key = ? AND message_key IN ($placeholders)",
                            arguments,
                        )
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                promise.resolve(deleted)
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_DELETE_FAILED", error.message ?: "Unable to delete local draft messages", error)
            }
        }
    }

    /**
     * Clears every message in one conversation whose local creation time is at or before
     * throughMillis, server-numbered or not, after deleting the cache files their payloads name.
     * The delete is a single statement without an explicit transaction; resolves with the row
     * count.
     */
    @ReactMethod
    fun deleteMessagesThroughTime(
        accountId: String,
        peerKey: String,
        throughMillis: Double,
        promise: Promise,
    ) {
        executor.execute {
            try {
                // The JavaScript number arrives as a Double and is truncated toward zero, so
                // 1500.9 becomes "1500" and NaN becomes "0".
                val throughTime = throughMillis.toLong().toString()
                database.query(
                    "chat_messages",
                    arrayOf("payload"),
                    "account_id = ? AND peer_key = ? AND local_created_at <= ?",
                    arrayOf(accountId, peerKey, throughTime),
                    null,
                    null,
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                        deleteAppCacheFile(payload.optString("content"))
                        deleteAppCacheFile(payload.optJSONObject("extra")?.optString("thumbnail_url").orEmpty())
                    }
                }
                // Same filter as the scan above, with an inclusive bound, so a row created exactly
                // at throughMillis is removed.
                promise.resolve(database.delete(
                    "chat_messages",
                    "account_id = ? AND peer_key = ? AND local_created_at <= ?",
                    arrayOf(accountId, peerKey, throughTime),
                ))
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_DELETE_FAILED", error.message ?: "Unable to clear local chat messages", error)
            }
        }
    }

    /**
     * Insert-or-replace body for a message array; it neither begins nor ends a transaction, so the
     * caller's transaction decides whether the rows commit. Mapping matches upsertMessages: key
     * from localKey or id, server id parsed as a whole number, sort value from the server id or
     * scaled creation time, status defaulting to "sent".
     */
    private fun upsertMessagesInTransaction(accountId: String, peerKey: String, messages: JSONArray) {
        for (index in 0 until messages.length()) {
            val message = messages.optJSONObject(index) ?: continue
            val localKey = message.optString("localKey").ifBlank { message.optString("id") }
            if (localKey.isBlank()) continue
            val serverId = message.optString("serverId").ifBlank { message.optString("id") }.toLongOrNull()
            val createdAt = message.optLong("localCreatedAt", System.currentTimeMillis())
            val sortValue = serverId ?: (createdAt * 1000L)
            val status = message.optString("status", "sent")
            val values = ContentValues().apply {
                put("account_id", accountId)
                put("peer_key", peerKey)
                put("message_key", localKey)
                if (serverId == null) putNull("server_id") else put("server_id", serverId)
                put("sort_value", sortValue)
                put("payload", message.toString())
                put("status", status)
                put("local_created_at", createdAt)
                put("updated_at", System.currentTimeMillis())
            }
            database.insertWithOnConflict("chat_messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Returns the newest messages of a conversation as a JSON array string, oldest first. The
     * query takes the highest sort values and the list is then reversed; payloads that fail to
     * parse are dropped, so the array can be shorter than the limit.
     */
    @ReactMethod
    fun loadMessages(accountId: String, peerKey: String, limit: Double, promise: Promise) {
        executor.execute {
            try {
                // JavaScript passes a Double; 0 or negative becomes 1, 5000 becomes 1000, and 25.7
                // becomes 25.
                val safeLimit = limit.toInt().coerceIn(1, 1_000)
                val rows = mutableListOf<JSONObject>()
                // The descending order on sort_value within account and peer matches the paging
                // index created in onCreate.
                database.query(
                    "chat_messages",
                    arrayOf("payload"),
                    "account_id = ? AND peer_key = ?",
                    arrayOf(accountId, peerKey),
                    null,
                    null,
                    "sort_value DESC",
                    safeLimit.toString(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let(rows::add)
                    }
                }
                val output = JSONArray()
                // asReversed gives a reversed view without copying, turning the newest-first query
                // result into oldest-first output.
                rows.asReversed().forEach(output::put)
                promise.resolve(output.toString())
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_READ_FAILED", error.message ?: "Unable to load chat messages", error)
            }
        }
    }

    /**
     * Loads the page just older than a server id. Only server-numbered rows below the anchor
     * qualify, and for them sort_value equals server_id, so the order is by id. Example: stored
     * 95, 97 and 99, anchor "100", limit 2 select 99 and 97, returned as [97, 99].
     */
    @ReactMethod
    fun loadMessagesBefore(
        accountId: String,
        peerKey: String,
        beforeServerId: String,
        limit: Double,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val safeLimit = limit.toInt().coerceIn(1, 1_000)
                // A non-numeric anchor rejects the promise before any query runs.
                val anchor = beforeServerId.toLongOrNull() ?: throw IllegalArgumentException("Invalid local message cursor")
                val rows = mutableListOf<JSONObject>()
                database.query(
                    "chat_messages",
                    arrayOf("payload"),
                    "account_id = ? AND peer_key = ? AND server_id IS NOT NULL AND server_id < ?",
                    arrayOf(accountId, peerKey, anchor.toString()),
                    null,
                    null,
                    "sort_value DESC",
                    safeLimit.toString(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let(rows::add)
                    }
                }
                val output = JSONArray()
                rows.asReversed().forEach(output::put)
                promise.resolve(output.toString())
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_READ_FAILED", error.message ?: "Unable to load older chat messages", error)
            }
        }
    }

    /**
     * Resolves with the lowest and highest stored server id of a conversation as first_server_id
     * and last_server_id, or "{}" when no server-numbered row exists.
     */
    @ReactMethod
    fun getStoredRange(accountId: String, peerKey: String, promise: Promise) {
        executor.execute {
            try {
                val result = JSONObject()
                database.rawQuery(
                    """
                        SELECT MIN(server_id), MAX(server_id)
                        FROM chat_messages
                        WHERE account_id = ? AND peer_key = ? AND server_id IS NOT NULL
                    """.trimIndent(),
                    arrayOf(accountId, peerKey),
                ).use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                        // An aggregate query yields one row even with no matches, so the null
                        // checks, not moveToFirst, are what detect an empty conversation.
                        result.put("first_server_id", cursor.getLong(0))
                        result.put("last_server_id", cursor.getLong(1))
                    }
                }
                promise.resolve(result.toString())
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_RANGE_FAILED", error.message ?: "Unable to inspect chat messages", error)
            }
        }
    }

    /**
     * Removes stale outgoing media messages across all accounts: rows in status sending or failed,
     * created strictly before beforeMillis, whose payload type is image, video or voice. Other
     * types stay regardless of age. Cache files are deleted during the scan, rows are then deleted
     * in one transaction, and the number removed is resolved.
     */
    @ReactMethod
    fun pruneExpiredOutbox(beforeMillis: Double, promise: Promise) {
        executor.execute {
            try {
                // Each entry holds account, peer and message key in that order, matching the three
                // placeholders of the delete below.
                val keysToDelete = mutableListOf<Array<String>>()
                // The filter has no account clause; its columns match the outbox index on status
                // and local_created_at.
                database.query(
                    "chat_messages",
                    arrayOf("account_id", "peer_key", "message_key", "payload"),
                    "status IN ('sending', 'failed') AND local_created_at < ?",
                    arrayOf(beforeMillis.toLong().toString()),
                    null,
                    null,
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val payload = runCatching { JSONObject(cursor.getString(3)) }.getOrNull() ?: continue
                        val type = payload.optString("type")
                        if (type !in setOf("image", "video", "voice")) continue
                        keysToDelete.add(arrayOf(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                        deleteAppCacheFile(payload.optString("content"))
                        deleteAppCacheFile(payload.optJSONObject("extra")?.optString("thumbnail_url").orEmpty())
                    }
                }

                var pruned = 0
                database.beginTransaction()
                try {
                    keysToDelete.forEach { keys ->
                        pruned += database.delete(
                            "chat_messages",
                            "account_id = ? AND peer_key = ? AND message_key = ?",
                            keys,
                        )
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                promise.resolve(pruned)
            } catch (error: Exception) {
                promise.reject("CHAT_STORAGE_PRUNE_FAILED", error.message ?: "Unable to prune failed messages", error)
            }
        }
    }

    /**
     * Saves one snapshot per account and cache key, replacing any earlier one, then trims that
     * account's snapshots: first those saved more than 30 days before now, then all but the 1000
     * newest by saved_at. Resolves true. Since the age check uses the caller's savedAt, a snapshot
     * given a savedAt older than 30 days is deleted right after it is written.
     */
    @ReactMethod
    fun putOfflineSnapshot(
        accountId: String,
        cacheKey: String,
        payload: String,
        savedAt: Double,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val values = ContentValues().apply {
                    put("account_id", accountId)
                    put("cache_key", cacheKey)
                    put("payload", payload)
                    put("saved_at", savedAt.toLong())
                }
                database.insertWithOnConflict(
                    "offline_snapshots",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                // The comparison is strict, so a snapshot saved exactly at the cutoff survives
                // this pass.
                database.delete(
                    "offline_snapshots",
                    "account_id = ? AND saved_at < ?",
                    arrayOf(accountId, (System.currentTimeMillis() - SNAPSHOT_MAX_AGE_MS).toString()),
                )
                // Keeps only the SNAPSHOT_MAX_ROWS cache keys with the latest saved_at for this
                // account; with 1001 snapshots the oldest one is removed. The constant is written
                // into the SQL text, while the account id is bound twice, once for the outer and
                // once for the inner query.
                database.execSQL(
                    """
                        DELETE FROM offline_snapshots
                        WHERE account_id = ? AND cache_key NOT IN (
                          SELECT cache_key FROM offline_snapshots
                          WHERE account_id = ?
                          ORDER BY saved_at DESC
                          LIMIT $SNAPSHOT_MAX_ROWS
                        )
                    """.trimIndent(),
                    arrayOf(accountId, accountId),
                )
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("OFFLINE_SNAPSHOT_WRITE_FAILED", error.message ?: "Unable to save offline data", error)
            }
        }
    }

    /**
     * Resolves with an object holding payload and saved_at for the key, or "{}" when nothing is
     * stored. Account and cache key form the primary key, so at most one row can match.
     */
    @ReactMethod
    fun getOfflineSnapshot(accountId: String, cacheKey: String, promise: Promise) {
        executor.execute {
            try {
                val result = JSONObject()
                database.query(
                    "offline_snapshots",
                    arrayOf("payload", "saved_at"),
                    "account_id = ? AND cache_key = ?",
                    arrayOf(accountId, cacheKey),
                    null,
                    null,
                    null,
                    "1",
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        result.put("payload", cursor.getString(0))
                        result.put("saved_at", cursor.getLong(1))
                    }
                }
                promise.resolve(result.toString())
            } catch (error: Exception) {
                promise.reject("OFFLINE_SNAPSHOT_READ_FAILED", error.message ?: "Unable to read offline data", error)
            }
        }
    }

    /**
     * Queues a request for later replay, or re-queues one with the same id. Re-queuing replaces
     * the row but keeps the first created_at, so its place in the created_at order used by
     * loadOfflineMutations is unchanged, while attempts, next attempt time and last error are
     * reset. The method is stored lower case, so "POST" becomes "post". Resolves with the mutation
     * id.
     */
    @ReactMethod
    fun enqueueOfflineMutation(
        accountId: String,
        mutationId: String,
        method: String,
        url: String,
        payload: String,
        headers: String,
        createdAt: Double,
        promise: Promise,
    ) {
        executor.execute {
            try {
                var originalCreatedAt = createdAt.toLong()
                // The lookup and the replace below are separate statements; the single-thread
                // executor keeps other calls of this module from running between them.
                database.query(
                    "offline_mutations",
                    arrayOf("created_at"),
                    "account_id = ? AND mutation_id = ?",
                    arrayOf(accountId, mutationId),
                    null,
                    null,
                    null,
                    "1",
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        originalCreatedAt = cursor.getLong(0)
                    }
                }

                val values = ContentValues().apply {
                    put("account_id", accountId)
                    put("mutation_id", mutationId)
                    put("method", method.lowercase())
                    put("url", url)
                    put("payload", payload)
                    put("headers", headers)
                    put("created_at", originalCreatedAt)
                    put("attempts", 0)
                    put("next_attempt_at", 0)
                    putNull("last_error")
                }
                database.insertWithOnConflict(
                    "offline_mutations",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                promise.resolve(mutationId)
            } catch (error: Exception) {
                promise.reject("OFFLINE_MUTATION_WRITE_FAILED", error.message ?: "Unable to queue offline action", error)
            }
        }
    }

    /**
     * Lists up to limit queued requests of one account, oldest created first, with limit clamped
     * to 1 through 500. Rows are not filtered by next_attempt_at, so entries scheduled for a later
     * retry are included. The mutation id is returned under "id", and last_error is left out
     * rather than null when unset.
     */
    @ReactMethod
    fun loadOfflineMutations(accountId: String, limit: Double, promise: Promise) {
        executor.execute {
            try {
                val output = JSONArray()
                val safeLimit = limit.toInt().coerceIn(1, 500)
                database.query(
                    "offline_mutations",
                    arrayOf(
                        "mutation_id",
                        "method",
                        "url",
                        "payload",
                        "headers",
                        "created_at",
                        "attempts",
                        "next_attempt_at",
                        "last_error",
                    ),
                    "account_id = ?",
                    arrayOf(accountId),
                    null,
                    null,
                    "created_at ASC",
                    safeLimit.toString(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val row = JSONObject()
                        row.put("id", cursor.getString(0))
                        row.put("method", cursor.getString(1))
                        row.put("url", cursor.getString(2))
                        row.put("payload", cursor.getString(3))
                        row.put("headers", cursor.getString(4))
                        row.put("created_at", cursor.getLong(5))
                        row.put("attempts", cursor.getInt(6))
                        row.put("next_attempt_at", cursor.getLong(7))
                        if (!cursor.isNull(8)) row.put("last_error", cursor.getString(8))
                        output.put(row)
                    }
                }
                promise.resolve(output.toString())
            } catch (error: Exception) {
                promise.reject("OFFLINE_MUTATION_READ_FAILED", error.message ?: "Unable to read offline actions", error)
            }
        }
    }

    /**
     * Overwrites the retry bookkeeping of one queued request: attempt count, next attempt time,
     * and last error cut to its first 500 characters. Only an existing row changes; resolves with
     * the number updated, 0 when the id is unknown.
     */
    @ReactMethod
    fun updateOfflineMutationAttempt(
        accountId: String,
        mutationId: String,
        attempts: Double,
        nextAttemptAt: Double,
        lastError: String,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val values = ContentValues().apply {
                    put("attempts", attempts.toInt())
                    put("next_attempt_at", nextAttemptAt.toLong())
                    put("last_error", lastError.take(500))
                }
                promise.resolve(database.update(
                    "offline_mutations",
                    values,
                    "account_id = ? AND mutation_id = ?",
                    arrayOf(accountId, mutationId),
                ))
            } catch (error: Exception) {
                promise.reject("OFFLINE_MUTATION_UPDATE_FAILED", error.message ?: "Unable to update offline action", error)
            }
        }
    }

    /**
     * Resolves 1 when the queued request existed and 0 otherwise, since account and mutation id
     * form the primary key.
     */
    @ReactMethod
    fun deleteOfflineMutation(accountId: String, mutationId: String, promise: Promise) {
        executor.execute {
            try {
                promise.resolve(database.delete(
                    "offline_mutations",
                    "account_id = ? AND mutation_id = ?",
                    arrayOf(accountId, mutationId),
                ))
            } catch (error: Exception) {
                promise.reject("OFFLINE_MUTATION_DELETE_FAILED", error.message ?: "Unable to remove offline action", error)
            }
        }
    }

    // Deletes the referenced file only when it resolves to a file inside the app cache directory.
    private fun deleteAppCacheFile(value: String) {
        // Blank values, which missing JSON fields produce, return at once.
        if (value.isBlank()) return
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return
        // A value without a scheme is taken as a plain path and a file URI by its path; any other
        // scheme, such as content or https, is left alone.
        val file = when (uri.scheme) {
            null, "" -> File(value)
            "file" -> File(uri.path ?: return)
            else -> return
        }
        // Canonical paths resolve ".." segments and symbolic links, so a value such as the cache
        // path followed by "/../files/a.jpg" lands outside the cache and is rejected.
        val cacheRoot = reactContext.cacheDir.canonicalFile
        val cacheFile = runCatching { file.canonicalFile }.getOrNull() ?: return
        // Requiring the trailing separator rejects a sibling such as a directory named "cache2" as
        // well as the cache root itself; isFile skips directories and missing files. The result of
        // delete is ignored.
        if (cacheFile.isFile && cacheFile.path.startsWith("${cacheRoot.path}${File.separator}")) {
            cacheFile.delete()
        }
    }

    /**
     * Opens the message database file and creates or upgrades its schema to DATABASE_VERSION.
     */
    private class ChatDatabase(context: Context) : SQLiteOpenHelper(
        context,
        "qchat_messages.db",
        null,
        DATABASE_VERSION,
    ) {
        /**
         * Runs only for a fresh database and builds the full current schema, offline tables
         * included.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                    CREATE TABLE chat_messages (
                      account_id TEXT NOT NULL,
                      peer_key TEXT NOT NULL,
                      message_key TEXT NOT NULL,
                      server_id INTEGER,
                      sort_value INTEGER NOT NULL,
                      payload TEXT NOT NULL,
                      status TEXT NOT NULL,
                      local_created_at INTEGER NOT NULL,
                      updated_at INTEGER NOT NULL,
                      PRIMARY KEY (account_id, peer_key, message_key)
                    )
                """.trimIndent(),
            )
            // Serves the newest-first page queries filtered by account and peer.
            db.execSQL(
                "CREATE INDEX chat_messages_page_idx ON chat_messages(account_id, peer_key, sort_value DESC)",
            )
            // Matches the outbox prune filter on status and creation time.
            db.execSQL(
                "CREATE INDEX chat_messages_outbox_idx ON chat_messages(status, local_created_at)",
            )
            createOfflineTables(db)
        }

        /**
         * Version 1 databases lack the offline tables and receive them here; the message table is
         * left as it is.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) createOfflineTables(db)
        }

        /**
         * Uses IF NOT EXISTS throughout, so running it against a database that already has these
         * tables changes nothing.
         */
        private fun createOfflineTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS offline_snapshots (
                      account_id TEXT NOT NULL,
                      cache_key TEXT NOT NULL,
                      payload TEXT NOT NULL,
                      saved_at INTEGER NOT NULL,
                      PRIMARY KEY (account_id, cache_key)
                    )
                """.trimIndent(),
            )
            db.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS offline_mutations (
                      account_id TEXT NOT NULL,
                      mutation_id TEXT NOT NULL,
                      method TEXT NOT NULL,
                      url TEXT NOT NULL,
                      payload TEXT NOT NULL,
                      headers TEXT NOT NULL,
                      created_at INTEGER NOT NULL,
                      attempts INTEGER NOT NULL DEFAULT 0,
                      next_attempt_at INTEGER NOT NULL DEFAULT 0,
                      last_error TEXT,
                      PRIMARY KEY (account_id, mutation_id)
                    )
                """.trimIndent(),
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS offline_mutations_due_idx ON offline_mutations(account_id, next_attempt_at, created_at)",
            )
        }

        companion object {
            /**
             * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases,
             * passing the stored number as oldVersion.
             */
            private const val DATABASE_VERSION = 2
        }
    }

    companion object {
        /**
         * Per-account cap on stored snapshots, applied on each write.
         */
        private const val SNAPSHOT_MAX_ROWS = 1_000
        /**
         * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
         */
        private const val SNAPSHOT_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1_000L
        /**
         * Held in the companion object, so every instance of the module shares one worker thread
         * and their database tasks never overlap.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
