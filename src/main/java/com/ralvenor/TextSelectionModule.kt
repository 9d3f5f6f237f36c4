/*
 * Measures text-selection geometry and hit-tests touch points inside a native text view that a
 * React tag identifies, reporting results in dp. Both bridge methods run on the UI thread, resolve
 * the tag to the first TextView in that view's subtree, and read its current Layout. If any of
 * these is missing, the promise is rejected. A geometry request clamps the range, then pairs a
 * caret point for each end with one rectangle per line. An offset request runs the same
 * window-to-layout mapping in reverse.
 */
package com.ralvenor

import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper

class TextSelectionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "TextSelectionModule"

  /**
   * Depth-first search returning the view itself if it is a TextView, else the first TextView
   * among its descendants in child order, else null.
   */
  private fun findTextView(view: View?): TextView? {
    if (view is TextView) return view
    if (view !is ViewGroup) return null

    for (index in 0 until view.childCount) {
      findTextView(view.getChildAt(index))?.let { return it }
    }
    return null
  }

  /**
   * Throws rather than returning null, so callers' catch blocks turn a missing UI manager, view or
   * text view into a rejection.
   */
  private fun resolveTextView(viewTag: Int): TextView {
    val uiManager = UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, viewTag)
    val view = uiManager?.resolveView(viewTag)
      ?: throw IllegalStateException("Selection view is unavailable")
    return findTextView(view) ?: throw IllegalStateException("Selection text view is unavailable")
  }

  /**
   * Window pixels are the window location plus padding, minus scroll, plus the layout coordinate,
   * then divided by density: window x 100, padding 16, scroll 0 and horizontal 40 at density 2
   * give x 78.0.
   */
  private fun selectionPoint(textView: TextView, layout: Layout, offset: Int): WritableMap {
    val textLength = textView.text?.length ?: 0
    val safeOffset = offset.coerceIn(0, textLength)
    val resolvedOffset = if (safeOffset == textLength && textLength > 0) safeOffset - 1 else safeOffset
    val line = layout.getLineForOffset(resolvedOffset.coerceAtLeast(0))
    val windowLocation = IntArray(2)
    textView.getLocationInWindow(windowLocation)
    val density = textView.resources.displayMetrics.density
    val x = windowLocation[0] +
      textView.totalPaddingLeft -
      textView.scrollX +
      layout.getPrimaryHorizontal(safeOffset)
    val caretTop = windowLocation[1] +
      textView.totalPaddingTop -
      textView.scrollY +
      layout.getLineTop(line)
    val lineHeight = layout.getLineBottom(line) - layout.getLineTop(line)

    return Arguments.createMap().apply {
      putDouble("x", (x / density).toDouble())
      putDouble("y", (caretTop / density).toDouble())
      putDouble("height", (lineHeight / density).toDouble())
    }
  }

  /**
   * One rectangle per line overlapping the half-open range [start, end); an empty or reversed
   * range yields an empty array.
   */
  private fun selectionRects(textView: TextView, layout: Layout, start: Int, end: Int): WritableArray {
    val rects = Arguments.createArray()
    if (start >= end) return rects

    val windowLocation = IntArray(2)
    textView.getLocationInWindow(windowLocation)
    val density = textView.resources.displayMetrics.density
    val firstLine = layout.getLineForOffset(start)
    // Uses end - 1 so a range ending exactly at a line break does not pull in the following line.
    val lastLine = layout.getLineForOffset((end - 1).coerceAtLeast(start))

    for (line in firstLine..lastLine) {
      val lineStart = layout.getLineStart(line)
      val lineEnd = layout.getLineEnd(line)
      val sliceStart = start.coerceAtLeast(lineStart)
      val sliceEnd = end.coerceAtMost(lineEnd)
      if (sliceStart >= sliceEnd) continue

      // A slice reaching the line's start or end widens to that line's left or right edge instead
      // of the character position.
      val startX = if (sliceStart <= lineStart) {
        layout.getLineLeft(line)
      } else {
        layout.getPrimaryHorizontal(sliceStart)
      }
      val endX = if (sliceEnd >= lineEnd) {
        layout.getLineRight(line)
      } else {
        layout.getPrimaryHorizontal(sliceEnd)
      }
      // min and max keep x left of right when right-to-left text places the start position after
      // the end.
      val x = windowLocation[0] +
        textView.totalPaddingLeft -
        textView.scrollX +
        minOf(startX, endX)
      val right = windowLocation[0] +
        textView.totalPaddingLeft -
        textView.scrollX +
        maxOf(startX, endX)
      val y = windowLocation[1] +
        textView.totalPaddingTop -
        textView.scrollY +
        layout.getLineTop(line)
      val height = layout.getLineBottom(line) - layout.getLineTop(line)

      rects.pushMap(
        Arguments.createMap().apply {
          putDouble("x", (x / density).toDouble())
          putDouble("y", (y / density).toDouble())
          // A width of at least one pixel keeps a zero-width slice visible.
          putDouble("width", ((right - x).coerceAtLeast(1f) / density).toDouble())
          putDouble("height", (height / density).toDouble())
        },
      )
    }

    return rects
  }

  @ReactMethod
  fun getSelectionGeometry(viewTag: Int, start: Int, end: Int, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val textView = resolveTextView(viewTag)
        val layout = textView.layout ?: throw IllegalStateException("Selection text layout is unavailable")
        val textLength = textView.text?.length ?: 0
        val safeStart = start.coerceIn(0, textLength)
        // End is clamped to no less than start, so start 5, end 2 becomes the empty range 5..5
        // with two equal points and no rects.
        val safeEnd = end.coerceIn(safeStart, textLength)

        promise.resolve(
          Arguments.createMap().apply {
            putMap("start", selectionPoint(textView, layout, safeStart))
            putMap("end", selectionPoint(textView, layout, safeEnd))
            putArray("rects", selectionRects(textView, layout, safeStart, safeEnd))
          },
        )
      } catch (error: Throwable) {
        promise.reject("TEXT_SELECTION_GEOMETRY_FAILED", error)
      }
    }
  }

  /**
   * Inverts selectionPoint's mapping: page dp are scaled to pixels, made relative to the layout
   * origin, hit-tested, and the offset clamped to the text length.
   */
  @ReactMethod
  fun getOffsetForPosition(viewTag: Int, pageX: Double, pageY: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val textView = resolveTextView(viewTag)
        val layout = textView.layout ?: throw IllegalStateException("Selection text layout is unavailable")
        val windowLocation = IntArray(2)
        textView.getLocationInWindow(windowLocation)
        val density = textView.resources.displayMetrics.density
        val x = (pageX.toFloat() * density) -
          windowLocation[0] -
          textView.totalPaddingLeft +
          textView.scrollX
        val y = (pageY.toFloat() * density).toInt() -
          windowLocation[1] -
          textView.totalPaddingTop +
          textView.scrollY
        // Clamping y maps touches above or below the text to the first or last line.
        val line = layout.getLineForVertical(y.coerceIn(0, layout.height))
        val offset = layout.getOffsetForHorizontal(line, x)
        val textLength = textView.text?.length ?: 0
        promise.resolve(offset.coerceIn(0, textLength))
      } catch (error: Throwable) {
        promise.reject("TEXT_SELECTION_OFFSET_FAILED", error)
      }
    }
  }
}
