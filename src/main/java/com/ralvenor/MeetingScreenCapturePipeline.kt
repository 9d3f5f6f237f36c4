package com.ralvenor

import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One virtual display of the shared projection, feeding both the recorder's input surface and the
 * screen-share frame consumer. The display renders into an external OES texture; on each frame the
 * texture is drawn into the recorder's surface and into a 2D texture handed to the consumer. All GL
 * work runs on the pipeline's own thread.
 */
object MeetingScreenCapturePipeline {
  class Frame(
    val textureId: Int,
    val eglContext: EGLContext,
    val width: Int,
    val height: Int,
    val timestampNs: Long,
  )

  private const val TAG = "MeetingScreenCapture"
  private const val VERTEX_SHADER =
    "attribute vec4 aPosition;\n" +
      "uniform mat4 uTexMatrix;\n" +
      "varying vec2 vTexCoord;\n" +
      "void main() {\n" +
      "  gl_Position = aPosition;\n" +
      "  vTexCoord = (uTexMatrix * vec4((aPosition.xy + 1.0) * 0.5, 0.0, 1.0)).xy;\n" +
      "}\n"
  private const val FRAGMENT_SHADER =
    "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTexCoord;\n" +
      "uniform samplerExternalOES uTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
      "}\n"
  private const val EGL_RECORDABLE_ANDROID = 0x3142

  private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0) }

  private var projection: MediaProjection? = null
  private var thread: HandlerThread? = null
  @Volatile private var recorderSurface: Surface? = null
  @Volatile private var frameConsumer: ((Frame) -> Unit)? = null
  private val stopListener: (MediaProjection?) -> Unit = { ended -> if (ended === projection) release() }

  // Touched only on the pipeline thread.
  private var width = 0
  private var height = 0
  private var eglDisplay: EGLDisplay? = null
  private var eglContext: EGLContext? = null
  private var eglConfig: EGLConfig? = null
  private var pbufferSurface: EGLSurface? = null
  private var recorderEglSurface: EGLSurface? = null
  private var recorderEglTarget: Surface? = null
  private var program = 0
  private var oesTexture = 0
  private var texture2D = 0
  private var framebuffer = 0
  private var surfaceTexture: SurfaceTexture? = null
  private var inputSurface: Surface? = null
  private var display: VirtualDisplay? = null

  /**
   * A second attach of the same projection keeps the running display.
   */
  @Synchronized
  fun attach(projection: MediaProjection, width: Int, height: Int, density: Int) {
    if (this.projection === projection && thread != null) return
    release()
    this.projection = projection
    val pipelineThread = HandlerThread(TAG).apply { start() }
    thread = pipelineThread
    MeetingProjectionSession.addStopListener(stopListener)
    val handler = Handler(pipelineThread.looper)
    handler.post {
      try {
        setUp(projection, width, height, density, handler)
      } catch (error: Throwable) {
        Log.e(TAG, "Screen capture setup failed", error)
      }
    }
  }

  fun setRecorderSurface(surface: Surface?) {
    recorderSurface = surface
  }

  fun setFrameConsumer(consumer: ((Frame) -> Unit)?) {
    frameConsumer = consumer
  }

  @Synchronized
  private fun release() {
    MeetingProjectionSession.removeStopListener(stopListener)
    val pipelineThread = thread ?: return
    thread = null
    projection = null
    Handler(pipelineThread.looper).post {
      try {
        tearDown()
      } catch (error: Throwable) {
        Log.e(TAG, "Screen capture teardown failed", error)
      }
      pipelineThread.quitSafely()
    }
  }

  private fun setUp(projection: MediaProjection, width: Int, height: Int, density: Int, handler: Handler) {
    this.width = width
    this.height = height
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val version = IntArray(2)
    check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }
    val configs = arrayOfNulls<EGLConfig>(1)
    val configCount = IntArray(1)
    val attributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL_RECORDABLE_ANDROID, 1,
      EGL14.EGL_NONE,
    )
    EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, configCount, 0)
    val config = configs[0] ?: throw IllegalStateException("No EGL config")
    eglConfig = config
    eglContext = EGL14.eglCreateContext(
      eglDisplay, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
    )
    pbufferSurface = EGL14.eglCreatePbufferSurface(
      eglDisplay, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
    )
    EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)

    program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
    GLES20.glLinkProgram(program)
    oesTexture = texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    texture2D = texture(GLES20.GL_TEXTURE_2D)
    GLES20.glTexImage2D(
      GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
    )
    framebuffer = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0]
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
    GLES20.glFramebufferTexture2D(
      GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture2D, 0,
    )
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

    val texture = SurfaceTexture(oesTexture).apply {
      setDefaultBufferSize(width, height)
      setOnFrameAvailableListener({ drawFrame() }, handler)
    }
    surfaceTexture = texture
    val surface = Surface(texture)
    inputSurface = surface
    display = projection.createVirtualDisplay(
      TAG, width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler,
    )
  }

  private fun drawFrame() {
    val texture = surfaceTexture ?: return
    val context = eglContext ?: return
    try {
      EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)
      texture.updateTexImage()
      val matrix = FloatArray(16).also(texture::getTransformMatrix)
      val recorder = recorderSurface
      if (recorder !== recorderEglTarget) {
        recorderEglSurface?.let { EGL14.eglDestroySurface(eglDisplay, it) }
        recorderEglSurface = if (recorder == null) {
          null
        } else {
          EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, recorder, intArrayOf(EGL14.EGL_NONE), 0)
        }
        recorderEglTarget = recorder
      }
      recorderEglSurface?.let { window ->
        EGL14.eglMakeCurrent(eglDisplay, window, window, eglContext)
        draw(0, matrix)
        EGLExt.eglPresentationTimeANDROID(eglDisplay, window, texture.timestamp)
        EGL14.eglSwapBuffers(eglDisplay, window)
        EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)
      }
      val consumer = frameConsumer ?: return
      draw(framebuffer, matrix)
      GLES20.glFinish()
      consumer(Frame(texture2D, context, width, height, texture.timestamp))
    } catch (error: Throwable) {
      Log.e(TAG, "Screen capture frame failed", error)
    }
  }

  private fun draw(target: Int, matrix: FloatArray) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target)
    GLES20.glViewport(0, 0, width, height)
    GLES20.glUseProgram(program)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture)
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
    val position = GLES20.glGetAttribLocation(program, "aPosition")
    GLES20.glEnableVertexAttribArray(position)
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
  }

  private fun shader(type: Int, source: String): Int =
    GLES20.glCreateShader(type).also {
      GLES20.glShaderSource(it, source)
      GLES20.glCompileShader(it)
    }

  private fun texture(target: Int): Int =
    IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0].also {
      GLES20.glBindTexture(target, it)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

  private fun tearDown() {
    display?.release()
    display = null
    inputSurface?.release()
    inputSurface = null
    surfaceTexture?.release()
    surfaceTexture = null
    recorderEglTarget = null
    if (eglDisplay == null) return
    EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)
    GLES20.glDeleteTextures(2, intArrayOf(oesTexture, texture2D), 0)
    GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
    GLES20.glDeleteProgram(program)
    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    recorderEglSurface?.let { EGL14.eglDestroySurface(eglDisplay, it) }
    EGL14.eglDestroySurface(eglDisplay, pbufferSurface)
    EGL14.eglDestroyContext(eglDisplay, eglContext)
    EGL14.eglTerminate(eglDisplay)
    recorderEglSurface = null
    pbufferSurface = null
    eglContext = null
    eglDisplay = null
  }
}
