// Stand-in for the JPush Android SDK's JPushMessageReceiver: the SDK is not served by the
// registries here. The SDK is what calls these callbacks; here its caller (a test or a run) calls
// them directly, and onReceive does nothing.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.api.VoipDataMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) = Unit

  open fun onRegister(context: Context, registrationId: String) = Unit

  open fun isNeedShowNotification(context: Context, message: NotificationMessage, source: String): Boolean = true

  open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) = Unit

  open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) = Unit

  open fun onVoipMessage(context: Context, message: VoipDataMessage) = Unit
}
