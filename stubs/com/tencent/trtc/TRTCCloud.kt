// Stand-in for TRTC's TRTCCloud: TRTC is served only as an AAR whose engine is native code for
// devices, and its cloud can't be reached here. It keeps the state the app sets, readable, and
// counts the audio and video it is handed instead of sending them.
package com.tencent.trtc

import android.content.Context
import android.os.SystemClock

class TRTCCloud private constructor() {
  @Volatile var externalAudioMixing = false
    private set
  var mixPublishVolume = 100
    private set
  var mixPlayoutVolume = 100
    private set
  @Volatile var mixedAudioFrames = 0
    private set
  var subStreamEncoderParam: TRTCCloudDef.TRTCVideoEncParam? = null
    private set
  val customCaptureStreams: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  val mutedStreams: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  val sentVideoFrames = java.util.concurrent.ConcurrentHashMap<Int, Int>()

  fun enableMixExternalAudioFrame(enablePublish: Boolean, enablePlayout: Boolean) {
    externalAudioMixing = enablePublish || enablePlayout
  }

  fun setMixExternalAudioVolume(publishVolume: Int, playoutVolume: Int) {
    mixPublishVolume = publishVolume
    mixPlayoutVolume = playoutVolume
  }

  fun mixExternalAudioFrame(frame: TRTCCloudDef.TRTCAudioFrame): Int {
    if (!externalAudioMixing || frame.data == null) return -1
    mixedAudioFrames += 1
    return 0
  }

  fun setSubStreamEncoderParam(param: TRTCCloudDef.TRTCVideoEncParam) {
    subStreamEncoderParam = param
  }

  fun enableCustomVideoCapture(streamType: Int, enable: Boolean) {
    if (enable) customCaptureStreams.add(streamType) else customCaptureStreams.remove(streamType)
  }

  fun muteLocalVideo(streamType: Int, mute: Boolean) {
    if (mute) mutedStreams.add(streamType) else mutedStreams.remove(streamType)
  }

  fun sendCustomVideoData(streamType: Int, frame: TRTCCloudDef.TRTCVideoFrame) {
    if (streamType in customCaptureStreams) sentVideoFrames.merge(streamType, 1, Int::plus)
  }

  companion object {
    @Volatile private var instance: TRTCCloud? = null

    @JvmStatic
    @Synchronized
    fun sharedInstance(@Suppress("UNUSED_PARAMETER") context: Context): TRTCCloud =
      instance ?: TRTCCloud().also { instance = it }

    @JvmStatic
    fun generateCustomPTS(): Long = SystemClock.elapsedRealtime()
  }
}
