// Stand-in for the JPush Android SDK's NotificationMessage, a plain data holder: the SDK is not
// served by the registries here.
package cn.jpush.android.api

class NotificationMessage {
  @JvmField var notificationExtras: String? = null
  @JvmField var notificationTitle: String? = null
  @JvmField var notificationContent: String? = null
  @JvmField var msgId: String? = null
}
