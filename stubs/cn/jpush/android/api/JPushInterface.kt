// Stand-in for the JPush Android SDK's JPushInterface: the SDK is not served by the registries here
// and its push server can't be reached. It keeps the SDK's local state: started or stopped, and a
// registration id made on the first init and kept in this app's preferences.
package cn.jpush.android.api

import android.content.Context
import java.security.SecureRandom

object JPushInterface {
  private const val PREFS = "jpush_sdk_stand_in"
  @Volatile private var connected = false

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  @JvmStatic
  fun init(context: Context) {
    val prefs = prefs(context)
    if (prefs.getString("registration_id", "").isNullOrBlank()) {
      val bytes = ByteArray(8).also { SecureRandom().nextBytes(it) }
      prefs.edit().putString("registration_id", bytes.joinToString("") { "%02x".format(it) }).apply()
    }
    connected = !isPushStopped(context)
  }

  @JvmStatic
  fun resumePush(context: Context) {
    prefs(context).edit().putBoolean("stopped", false).apply()
    connected = true
  }

  @JvmStatic
  fun stopPush(context: Context) {
    prefs(context).edit().putBoolean("stopped", true).apply()
    connected = false
  }

  @JvmStatic
  fun isPushStopped(context: Context): Boolean = prefs(context).getBoolean("stopped", false)

  @JvmStatic
  fun getConnectionState(context: Context): Boolean = connected && !isPushStopped(context)

  @JvmStatic
  fun getRegistrationID(context: Context): String = prefs(context).getString("registration_id", "").orEmpty()
}
