/*
 * Bridges the push library to JavaScript through promise-returning methods, each of which resolves
 * or rejects once. Initialize and resume both go through activate. Stop also clears the push data
 * from the current activity's intent. Message and call claims are passed through to
 * JPushEventStore, and call notifications are dismissed or cancelled through
 * QuliaoNotificationChannels. The companion object keeps the most recently constructed
 * ReactApplicationContext, so native code outside the bridge, such as MainActivity, can emit
 * events to JavaScript without holding a module instance.
 */
package com.ralvenor

import android.os.Build
import cn.jpush.android.api.JPushInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

class JPushModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    init {
        // Each new module instance replaces the stored context, so the static emit functions
        // always target the latest React context.
        currentContext = reactContext
    }

    override fun getName(): String = "JPushModule"

    @ReactMethod
    fun initialize(userId: String, tokenId: String, promise: Promise) {
        try {
            // The promise resolves true only when activate finishes without throwing. Any
            // exception is turned into a rejection with the exception's message.
            activate(userId, tokenId)
            promise.resolve(true)
        } catch (exception: Exception) {
            promise.reject("JPUSH_INIT_FAILED", exception.message ?: "JPush initialization failed", exception)
        }
    }

    @ReactMethod
    fun resumePush(userId: String, tokenId: String, promise: Promise) {
        try {
            activate(userId, tokenId)
            promise.resolve(true)
        } catch (exception: Exception) {
            promise.reject("JPUSH_RESUME_FAILED", exception.message ?: "JPush resume failed", exception)
        }
    }

    @ReactMethod
    fun stopPush(userId: String, tokenId: String, promise: Promise) {
        try {
            // The intent is cleared only when stop reports success. That intent may be null when
            // no activity is attached.
            val stopped = JPushBootstrap.stop(reactContext, userId, tokenId)
            if (stopped) {
                NotificationIntentNormalizer.clear(reactContext.currentActivity?.intent)
            }
            promise.resolve(stopped)
        } catch (exception: Exception) {
            promise.reject("JPUSH_STOP_FAILED", exception.message ?: "JPush stop failed", exception)
        }
    }

    @ReactMethod
    fun getRegistrationId(promise: Promise) {
        try {
            // orEmpty maps a null SDK result to "". Because ifBlank is used, an empty or
            // whitespace-only ID falls back to the value held by JPushEventStore.
            val registrationId = JPushInterface.getRegistrationID(reactContext).orEmpty()
            promise.resolve(registrationId.ifBlank { JPushEventStore.registrationId(reactContext) })
        } catch (exception: Exception) {
            promise.reject("JPUSH_REGISTRATION_FAILED", exception.message ?: "Registration ID unavailable", exception)
        }
    }

    @ReactMethod
    fun getDiagnostics(promise: Promise) {
        val result = Arguments.createMap().apply {
            // Unlike getRegistrationId, this field reads only the stored value and never asks the
            // SDK.
            putString("registrationId", JPushEventStore.registrationId(reactContext))
            putBoolean("connected", JPushInterface.getConnectionState(reactContext))
            putBoolean("pushStopped", JPushInterface.isPushStopped(reactContext))
            putString("manufacturer", Build.MANUFACTURER.orEmpty())
            putString("brand", Build.BRAND.orEmpty())
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun claimMessage(messageId: String, source: String, promise: Promise) {
        // Whatever the store returns for this messageId and source is resolved to JavaScript
        // unchanged.
        promise.resolve(JPushEventStore.claimMessage(reactContext, messageId, source))
    }

    @ReactMethod
    fun claimCall(route: String, signalId: String, source: String, promise: Promise) {
        promise.resolve(JPushEventStore.claimCall(reactContext, route, signalId, source))
    }

    @ReactMethod
    fun isCallInvalidated(route: String, signalId: String, promise: Promise) {
        promise.resolve(JPushEventStore.isCallInvalidated(reactContext, route, signalId))
    }

    @ReactMethod
    fun acknowledgeCall(route: String, signalId: String, promise: Promise) {
        // Builds a push whose extras hold only signal_id, which is enough for dismissCall. The
        // promise resolves true unconditionally.
        val push = NormalizedPush(route, "", "", JSONObject().put("signal_id", signalId))
        QuliaoNotificationChannels.dismissCall(reactContext, push)
        promise.resolve(true)
    }

    @ReactMethod
    fun invalidateCall(route: String, signalId: String, promise: Promise) {
        // Unlike acknowledgeCall, this passes route and signalId directly and builds no
        // NormalizedPush.
        QuliaoNotificationChannels.cancelCall(reactContext, route, signalId)
        promise.resolve(true)
    }

    /**
     * Shared by initialize and resumePush. Authorization and initialization run first, and
     * clearing the rejected-push intent runs only if that step did not throw.
     */
    private fun activate(userId: String, tokenId: String) {
        JPushBootstrap.authorizeAndInitialize(reactContext, userId, tokenId)
        JPushBootstrap.clearRejectedPushIntent(reactContext, reactContext.currentActivity?.intent)
    }

    /**
     * Both listener methods are no-ops, so events are emitted whether or not JavaScript has
     * subscribed.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required by RCTEventEmitter.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required by RCTEventEmitter.
    }

    companion object {
        /**
         * Volatile because the emit functions may run on threads other than the one that
         * constructed the module.
         */
        @Volatile private var currentContext: ReactApplicationContext? = null

        fun emitRegistration(registrationId: String) {
            // Returns silently when no module has been constructed yet, so the event is dropped
            // rather than queued.
            val context = currentContext ?: return
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("jpushRegistration", Arguments.createMap().apply {
                    putString("registrationId", registrationId)
                })
        }

        fun emitForegroundPush(push: NormalizedPush) {
            val context = currentContext ?: return
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("jpushForegroundPush", Arguments.createMap().apply {
                    putString("route", push.route)
                    putString("title", push.title)
                    putString("body", push.body)
                    // The extras are sent as a JSON string, so JavaScript must parse the payload
                    // itself.
                    putString("payload", push.extras.toString())
                })
        }

        fun emitNotificationOpened() {
            val context = currentContext ?: return
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("jpushNotificationOpened", null)
        }
    }
}
