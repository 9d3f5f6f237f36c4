/*
 * Exposes the operating-system language as a BCP 47 tag, both as a module constant and through a
 * promise method that reads the current configuration.
 */
package com.ralvenor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

/**
 * Provides the operating-system language.
 */
class LocaleModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "LocaleModule"

    private fun currentLanguageTag(): String {
        val locales = reactApplicationContext.resources.configuration.locales
        // An empty locale list falls back to the JVM default locale.
        val primary = if (locales.isEmpty) Locale.getDefault() else locales[0]
        return primary.toLanguageTag().ifBlank { "en" }
    }

    /**
     * Constants are evaluated when the bridge reads them. Use getLanguageTag for the language in
     * effect at call time.
     */
    override fun getConstants(): MutableMap<String, Any> =
        mutableMapOf("languageTag" to currentLanguageTag())

    @ReactMethod
    fun getLanguageTag(promise: Promise) {
        promise.resolve(currentLanguageTag())
    }
}
