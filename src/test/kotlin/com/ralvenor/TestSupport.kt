/*
 * Helpers for tests that drive the app's native modules through the Robolectric application's
 * ReactHost. A test builds a TestPromise with call and passes it to a module method. await then
 * blocks while draining the main looper, so main-thread work the module posts can finish before
 * the promise settles. events reads back what the host's context recorded under one event name.
 * LocalServer answers loopback HTTP requests from a fixed map of paths.
 */
package com.ralvenor

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** JavaScript's side of a promise: keeps what the module settled it with. */
class TestPromise : Promise {
  /**
   * Opens on the first resolve or reject. Later settlements still overwrite the fields but release
   * nothing new.
   */
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var error: Throwable? = null

  override fun resolve(value: Any?) {
    this.value = value
    latch.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.error = throwable
    latch.countDown()
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  /** Waits for the module's executor, running the main looper meanwhile. */
  fun await(): TestPromise {
    // Waits in 5 ms slices so the main looper keeps being drained, and fails the test after 15
    // seconds.
    val deadline = System.currentTimeMillis() + 15_000
    while (!latch.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      if (System.currentTimeMillis() > deadline) fail("promise never settled")
    }
    shadowOf(Looper.getMainLooper()).idle()
    return this
  }

  fun resolved(): Any? {
    await()
    // code is set only by reject, so any rejection fails the test. A rejection without a throwable
    // shows null as its trace.
    assertEquals("rejected with $code: ${error?.stackTraceToString()}", null, code)
    return value
  }

  /**
   * A null result means the promise resolved.
   */
  fun rejected(): String? = await().code
}

fun host(): ReactHost = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

/**
 * single() fails unless exactly one registered module has type T.
 */
inline fun <reified T> module(): T = host().nativeModules.values.filterIsInstance<T>().single()

fun events(name: String): List<Any?> =
  host().currentReactContext.emittedEvents.filter { it.first == name }.map { it.second }

@Suppress("UNCHECKED_CAST")
fun Any?.asMap(): Map<String, Any?> = this as Map<String, Any?>

fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block)

/** The app's file server, on this machine: serves the given paths and keeps each Authorization header. */
class LocalServer(private val files: Map<String, ByteArray>) : AutoCloseable {
  val authorizations = java.util.concurrent.CopyOnWriteArrayList<String?>()
  // Port 0 lets the system pick a free port, which url reads back.
  private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
      val body = files[exchange.requestURI.path]
      if (body == null) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      exchange.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
