// Stand-in for TRTC's TRTCCloudDef: TRTC is served only as an AAR whose engine is native code for
// devices, and its cloud can't be reached here. Constants the app names and plain holders.
package com.tencent.trtc

import android.opengl.EGLContext

object TRTCCloudDef {
  const val TRTC_VIDEO_STREAM_TYPE_SUB = 2
  const val TRTC_VIDEO_RESOLUTION_1280_720 = 112
  const val TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1
  const val TRTC_VIDEO_PIXEL_FORMAT_Texture_2D = 2
  const val TRTC_VIDEO_BUFFER_TYPE_TEXTURE = 3
  const val TRTC_VIDEO_ROTATION_180 = 2

  class TRTCAudioFrame {
    @JvmField var data: ByteArray? = null
    @JvmField var sampleRate = 0
    @JvmField var channel = 0
    @JvmField var timestamp = 0L
  }

  class TRTCVideoEncParam {
    @JvmField var videoResolution = 0
    @JvmField var videoResolutionMode = 0
    @JvmField var videoFps = 0
    @JvmField var videoBitrate = 0
    @JvmField var enableAdjustRes = false
  }

  class TRTCTexture {
    @JvmField var textureId = 0
    @JvmField var eglContext14: EGLContext? = null
  }

  class TRTCVideoFrame {
    @JvmField var pixelFormat = 0
    @JvmField var bufferType = 0
    @JvmField var texture: TRTCTexture? = null
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var timestamp = 0L
    @JvmField var rotation = 0
  }
}
