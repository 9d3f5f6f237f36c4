// Stand-in for the JPush Android SDK's VoipDataMessage, a plain data holder: the SDK is not served
// by the registries here.
package cn.jpush.android.api

class VoipDataMessage {
  @JvmField var extraData: String? = null
  @JvmField var messageId: String? = null
}
