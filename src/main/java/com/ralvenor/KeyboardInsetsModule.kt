/*
 * Reports the on-screen keyboard height in dp to JavaScript. Subscriptions are counted: the first
 * one attaches a global layout listener to the current activity's decor view, and dropping to zero
 * detaches it. Every layout pass recomputes the height, but an event is sent only when the value
 * changes. On resume the observer is reattached if needed, and on destroy everything is reset. All
 * view access is posted to the UI thread.
 */
package com.ralvenor

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.max

class KeyboardInsetsModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    private var listenerCount = 0
    private var observedView: View? = null
    /**
     * -1 never matches a computed height, so the first reading after a reset is always emitted,
     * even 0.
     */
    private var lastHeight = -1
    /**
     * Kept as one instance so the same object can later be removed from the view tree observer.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { emitCurrentHeight() }

    override fun getName(): String = "KeyboardInsetsModule"

    init {
        reactContext.addLifecycleEventListener(this)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
        startObserving()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Clamped at zero. For example, with a count of 1, removeListeners(3) yields 0 and
        // observation stops.
        listenerCount = max(0, listenerCount - count)
        if (listenerCount == 0) stopObserving()
    }

    @ReactMethod
    fun getKeyboardHeight(promise: Promise) {
        UiThreadUtil.runOnUiThread { promise.resolve(currentHeightDp()) }
    }

    override fun onHostResume() {
        if (listenerCount > 0) startObserving()
    }

    override fun onHostPause() = Unit

    override fun onHostDestroy() {
        listenerCount = 0
        stopObserving()
    }

    private fun startObserving() {
        UiThreadUtil.runOnUiThread {
            val view = reactContext.currentActivity?.window?.decorView ?: return@runOnUiThread
            // Compared by identity: the same decor view is not registered twice, while a new one
            // (for example from a recreated activity) first detaches the old view.
            if (observedView !== view) {
                stopObservingOnUiThread()
                observedView = view
                view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
            // Emits right away so a new subscriber gets the current height. An unchanged value is
            // suppressed by emitCurrentHeight.
            emitCurrentHeight()
        }
    }

    private fun stopObserving() {
        UiThreadUtil.runOnUiThread {
            // The count is rechecked on the UI thread, so an addListener arriving before this runs
            // keeps the observer attached.
            if (listenerCount == 0) stopObservingOnUiThread()
        }
    }

    private fun stopObservingOnUiThread() {
        // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, so a dead
        // observer is skipped.
        observedView?.takeIf { it.viewTreeObserver.isAlive }
            ?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        observedView = null
        lastHeight = -1
    }

    private fun emitCurrentHeight() {
        val height = currentHeightDp()
        // lastHeight is not updated when there is no active React instance, so the same height is
        // retried on the next layout pass.
        if (height == lastHeight || !reactContext.hasActiveReactInstance()) return
        lastHeight = height
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("keyboardInsetsChanged", Arguments.createMap().apply {
                putInt("height", height)
                putBoolean("visible", height > 0)
            })
    }

    private fun currentHeightDp(): Int {
        val activity = reactContext.currentActivity ?: return 0
        val decorView = activity.window.decorView
        // Clamped to at least 1 so the division cannot blow up. For example, an 840 px inset at
        // density 2.625 gives 320 dp.
        val density = reactContext.resources.displayMetrics.density.coerceAtLeast(1f)
        val rootInsets = ViewCompat.getRootWindowInsets(decorView)
        if (rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true) {
            return (rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density).toInt()
        }

        // Fallback: treat a hidden area over 15% of the root height as the keyboard.
        val visibleFrame = Rect().also { decorView.getWindowVisibleDisplayFrame(it) }
        // Example: a root height of 2400 px with a visible bottom of 1500 leaves 900 px obscured,
        // which is above the 360 px threshold, so 900/density is returned. A 126 px navigation bar
        // falls below the threshold and yields 0.
        val obscuredPx = max(0, decorView.rootView.height - visibleFrame.bottom)
        return if (obscuredPx > decorView.rootView.height * 0.15f) {
            (obscuredPx / density).toInt()
        } else {
            0
        }
    }
}
