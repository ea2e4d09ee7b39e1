/*
 * Exercises the JS hang tracker, the Hermes sampler and the before-destroy listener together
 * inside a Robolectric app. In the first test, the tracker pings the JS thread, samples into the
 * cache dir once a ping goes unanswered and hands the hang event to a queue. Destroying the React
 * host must then stop the tracker through the registered listener. The other tests check that
 * samples taken inside a profiling window come from that profile, and how a Hermes trace becomes
 * frames.
 */
package io.sentry.react

import com.solsabex.android.MainApplication
import com.solsabex.android.reactContext
import com.solsabex.android.startApp
import io.sentry.NoOpLogger
import io.sentry.SentryEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Drives the JS hang classes as the Sentry React Native module does. */
@RunWith(RobolectricTestRunner::class)
class RNSentryJSHangTest {
  @Test
  fun reportsAHangWithAHermesSampleAndCleansUpBeforeTheHostIsDestroyed() {
    startApp()
    val dir = RuntimeEnvironment.getApplication().cacheDir
    var scheduled = 0
    val events = LinkedBlockingQueue<SentryEvent>()
    // The JS thread answers the first ping, then hangs.
    val tracker = RNSentryJSHangTracker(
      { task -> if (scheduled++ == 0) task.run(); true },
      { millis -> RNSentryHermesSampler.sample(millis, dir) },
      { events.add(it) },
      { false },
      NoOpLogger.getInstance(),
    )
    var destroyed = false
    val listener = RNSentryBeforeDestroyListener.register(reactContext, { tracker.stop(); destroyed = true }, NoOpLogger.getInstance())
    tracker.start(200, "debug-id")
    // Waits up to 10 seconds; the !! fails the test if no hang event arrived in that time.
    val hang = events.poll(10, TimeUnit.SECONDS)!!
    assertEquals("JSHang", hang.exceptions!!.single().mechanism!!.type)
    assertEquals("debug-id", hang.debugMeta!!.images!!.single().debugId)

    assertNotNull(listener)
    (RuntimeEnvironment.getApplication() as MainApplication).reactHost.destroy("reload", null)
    // ReactHostImpl.destroy runs its before-destroy listeners synchronously, so both conditions
    // already hold when destroy returns.
    assertTrue(destroyed && !tracker.isRunning)
  }

  @Test
  fun aProfilingWindowMergesTheTracesDumpedForHangs() {
    val dir = RuntimeEnvironment.getApplication().cacheDir
    RNSentryHermesSampler.startProfiling()
    assertTrue(RNSentryHermesSampler.sample(10, dir)!!.fromProfile)
    val merged = JSONObject(RNSentryModuleImpl.readStringFromFile(RNSentryHermesSampler.stopProfiling(dir)))
    assertTrue(merged.has("samples"))
    assertEquals(false, RNSentryHermesSampler.sample(10, dir)!!.fromProfile)
  }

  @Test
  fun hermesFramesFollowTheirParentsFromTheLeaf() {
    val trace = """{"samples":[{"sf":"3"}],"stackFrames":{
      "1":{"name":"[root]","category":"JavaScript"},
      "2":{"name":"outer","category":"JavaScript","line":"1","column":"5","parent":"1"},
      "3":{"name":"inner(x)","category":"JavaScript","line":"7","column":"3","parent":"2"}}}"""
    val frames = RNSentryJSHangTracker.framesFromHermesTrace(trace, false)
    // Walking parents from leaf 3 gives inner, outer, then [root]; the test expects the root
    // dropped, outermost first, and the argument list cut from inner(x).
    assertEquals(listOf("outer", "inner"), frames.map { it.function })
  }
}
