package com.ralvenor

import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one MediaProjection that meeting recording and screen sharing share. Each user acquires it
 * and releases it again; the last release stops it. When it ends, by that release or by the system,
 * the session forgets it and tells every stop listener which projection ended.
 */
object MeetingProjectionSession {
  private var projection: MediaProjection? = null
  private var holders = 0
  private val stopListeners = CopyOnWriteArrayList<(MediaProjection?) -> Unit>()

  /**
   * Called by MeetingProjectionService with the projection the user granted.
   */
  fun start(projection: MediaProjection) {
    synchronized(this) {
      this.projection = projection
      holders = 0
    }
    projection.registerCallback(
      object : MediaProjection.Callback() {
        override fun onStop() {
          end(projection)
        }
      },
      Handler(Looper.getMainLooper()),
    )
  }

  @Synchronized fun current(): MediaProjection? = projection

  /**
   * The live projection, counted as one more holder, or null when there is none.
   */
  @Synchronized
  fun acquire(): MediaProjection? = projection?.also { holders += 1 }

  /**
   * Null and projections other than the current one are ignored.
   */
  fun release(projection: MediaProjection?) {
    if (projection == null) return
    synchronized(this) {
      if (projection !== this.projection) return
      holders -= 1
      if (holders > 0) return
    }
    end(projection)
    projection.stop()
  }

  fun addStopListener(listener: (MediaProjection?) -> Unit) {
    stopListeners.addIfAbsent(listener)
  }

  fun removeStopListener(listener: (MediaProjection?) -> Unit) {
    stopListeners.remove(listener)
  }

  private fun end(projection: MediaProjection) {
    synchronized(this) {
      if (this.projection !== projection) return
      this.projection = null
      holders = 0
    }
    stopListeners.forEach { it(projection) }
  }
}
