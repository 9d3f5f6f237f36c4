/*
 * Persists push bookkeeping in one JSON file under the app's files directory, so that separate
 * receivers and processes agree on what has already been handled. Every public operation goes
 * through withState, which loads the JSON under a lock, runs a block that reads or edits it, and
 * writes the whole object back, even for read-only queries. Messages and calls use timestamped
 * keys. A claim succeeds only if no claim for the same key is younger than two minutes. prune runs
 * inside claims and some lookups to discard day-old entries.
 */
package com.ralvenor

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

internal object JPushEventStore {
  private const val STATE_FILE = "jpush_event_store.json"
  private const val LOCK_FILE = "jpush_event_store.lock"
  /**
   * Claim windows are 120 s. An entry claimed exactly 120000 ms ago still blocks a new claim,
   * because the checks use <=.
   */
  private const val MESSAGE_TTL_MS = 120_000L
  private const val CALL_TTL_MS = 120_000L

  /**
   * Serializes threads within this process. The file lock alone cannot do this, since
   * FileChannel.lock throws OverlappingFileLockException when the same JVM already holds the lock.
   */
  private val processLock = Any()

  fun saveRegistrationId(context: Context, registrationId: String) {
    if (registrationId.isBlank()) return
    withState(context) { state ->
      state.put("registration_id", registrationId)
    }
  }

  fun registrationId(context: Context): String {
    return withState(context) { state ->
      state.optString("registration_id", "")
    }
  }

  fun claimMessage(context: Context, messageId: String, source: String): Boolean {
    // A message without an id cannot be deduplicated, so it is always treated as a fresh claim.
    if (messageId.isBlank()) return true
    return claim(context, "message:$messageId", source, MESSAGE_TTL_MS)
  }

  fun hasRecentMessage(context: Context, messageId: String): Boolean {
    if (messageId.isBlank()) return false
    return hasRecent(context, "message:$messageId", MESSAGE_TTL_MS)
  }

  fun claimCall(context: Context, route: String, signalId: String, source: String): Boolean {
    // Unlike claimMessage, a blank id here is refused rather than accepted.
    if (signalId.isBlank()) return false
    val key = callKey(route, signalId)
    return withState(context) { state ->
      prune(state)
      // Invalidation wins over timing. An invalidated call can never be claimed again until prune
      // drops the invalidated entries once invalidated_at is a day old.
      if (state.optBoolean("$key:invalidated", false)) return@withState false
      val claimedAt = state.optLong("$key:owner_at", 0L)
      // Example: with owner_at = 1000 and now = 60000, the age is 59000 <= 120000, so a second
      // source is refused. At now = 121001 the age is 120001, and the claim is taken over.
      if (claimedAt > 0L && System.currentTimeMillis() - claimedAt <= CALL_TTL_MS) return@withState false
      state.put("$key:owner", source)
      state.put("$key:owner_at", System.currentTimeMillis())
      true
    }
  }

  fun invalidateCall(context: Context, route: String, signalId: String) {
    if (signalId.isBlank()) return
    val key = callKey(route, signalId)
    withState(context) { state ->
      state.put("$key:invalidated", true)
      state.put("$key:invalidated_at", System.currentTimeMillis())
    }
  }

  fun isCallInvalidated(context: Context, route: String, signalId: String): Boolean {
    // A blank signal id reports as invalidated, so callers treat it as not actionable.
    if (signalId.isBlank()) return true
    return withState(context) { state ->
      prune(state)
      state.optBoolean("${callKey(route, signalId)}:invalidated", false)
    }
  }

  fun invalidateAllCalls(context: Context) {
    withState(context) { state ->
      val keys = mutableSetOf<String>()
      // Keys are gathered first and written afterwards, so the JSONObject is not changed while its
      // key iterator is live.
      val iterator = state.keys()
      while (iterator.hasNext()) {
        val key = iterator.next()
        // Only claimed calls carry an owner_at key, so calls that were never claimed are left
        // untouched.
        if (key.startsWith("call:") && key.endsWith(":owner_at")) {
          keys.add(key.removeSuffix(":owner_at"))
        }
      }
      keys.forEach { key ->
        state.put("$key:invalidated", true)
        state.put("$key:invalidated_at", System.currentTimeMillis())
      }
    }
  }

  fun markCallDelivered(context: Context, route: String, signalId: String) {
    if (signalId.isBlank()) return
    withState(context) { state ->
      state.put("${callKey(route, signalId)}:delivered_at", System.currentTimeMillis())
    }
  }

  fun callDelivered(context: Context, route: String, signalId: String): Boolean {
    if (signalId.isBlank()) return false
    // This lookup does not prune, and like every withState call it still rewrites the file.
    return withState(context) { state ->
      val deliveredAt = state.optLong("${callKey(route, signalId)}:delivered_at", 0L)
      deliveredAt > 0L && System.currentTimeMillis() - deliveredAt <= CALL_TTL_MS
    }
  }

  private fun claim(context: Context, key: String, source: String, ttlMs: Long): Boolean {
    return withState(context) { state ->
      prune(state)
      val claimedAt = state.optLong("$key:claimed_at", 0L)
      if (claimedAt > 0L && System.currentTimeMillis() - claimedAt <= ttlMs) {
        false
      } else {
        state.put("$key:source", source)
        state.put("$key:claimed_at", System.currentTimeMillis())
        true
      }
    }
  }

  private fun hasRecent(context: Context, key: String, ttlMs: Long): Boolean {
    return withState(context) { state ->
      prune(state)
      val claimedAt = state.optLong("$key:claimed_at", 0L)
      claimedAt > 0L && System.currentTimeMillis() - claimedAt <= ttlMs
    }
  }

  private fun callKey(route: String, signalId: String): String {
    return "call:$route:$signalId"
  }

  // Drops every entry sharing a prefix with a timestamp older than one day.
  private fun prune(state: JSONObject) {
    // Holds the current time. An entry whose value is not a number reads as now, so it is never
    // treated as expired.
    val cutoff = System.currentTimeMillis()
    val candidates = mutableListOf<String>()
    val iterator = state.keys()
    // Keys are copied into a list so that removals below do not disturb iteration. Keys that were
    // already removed may still be visited later, where optLong falls back to now.
    while (iterator.hasNext()) candidates.add(iterator.next())
    candidates.forEach { key ->
      if (!key.endsWith("_at") && !key.endsWith(":claimed_at")) return@forEach
      val timestamp = state.optLong(key, cutoff)
      // The limit is 86400000 ms. A delivered_at written 25 hours ago is 90000000 ms old, so it is
      // removed together with its prefix.
      if (cutoff - timestamp > 24L * 60L * 60L * 1000L) {
        // For "call:r:s:owner_at" the prefix is "call:r:s:owner", which removes owner and owner_at
        // but not the invalidated entries. For "message:12:claimed_at" it keeps the colon,
        // "message:12:", so "message:123" entries stay.
        val prefix = if (key.endsWith(":claimed_at")) key.removeSuffix("claimed_at") else key.removeSuffix("_at")
        candidates.filter { it.startsWith(prefix) }.forEach { state.remove(it) }
      }
    }
  }

  // Runs the block on the persisted state under an in-process and a cross-process file lock.
  private fun <T> withState(context: Context, block: (JSONObject) -> T): T {
    synchronized(processLock) {
      val dir = File(context.filesDir, "jpush").apply {
        if (!exists()) mkdirs()
      }
      val lockFile = File(dir, LOCK_FILE)
      val stateFile = File(dir, STATE_FILE)

      RandomAccessFile(lockFile, "rw").use { randomAccessFile ->
        randomAccessFile.channel.lock().use {
          val state = try {
            if (stateFile.exists()) JSONObject(stateFile.readText(Charsets.UTF_8)) else JSONObject()
          } catch (_: Exception) {
            JSONObject()
          }

          // If the block throws, nothing is written, and the exception propagates after both locks
          // are released.
          val result = block(state)
          // When the rename succeeds, writing to a temporary file first keeps readers from seeing
          // a half-written state file. If the rename fails, the state is written in place instead.
          val tmpFile = File(dir, "$STATE_FILE.tmp")
          tmpFile.writeText(state.toString(), Charsets.UTF_8)
          if (!tmpFile.renameTo(stateFile)) {
            stateFile.writeText(state.toString(), Charsets.UTF_8)
            tmpFile.delete()
          }
          // Returns straight out of the nested inline use blocks, which still close the lock and
          // the file.
          return result
        }
      }
    }
  }
}
