package com.solsabex.android

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the app as the platform does: content providers, then MainActivity resumed. Once per test
 * class: each class runs in its own JVM, but the app's and androidx's singletons keep the first app.
 */
fun startApp(): ActivityController<MainActivity> {
  // Robolectric's wall clock is its uptime, which would put the boot at 0 ms, the value
  // AutoLaunchStore reads as "no marker"; a second of deep sleep moves it off 0.
  ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(1))
  Robolectric.setupContentProvider(InitializationProvider::class.java)
  return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
}

val reactContext: ReactContext
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!

val device: DeviceModule
  get() = reactContext.getNativeModule("DeviceModule") as DeviceModule

/** The activities the app asked to start since the last call. */
fun startedActivities(): List<Intent> =
  generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** Drains the auto-launch journal as JavaScript does. */
fun autoLaunchOutcomes(): List<Any?> =
  answer<ReadableArray> { device.drainAutoLaunchEvents(it) }!!.toArrayList().map { (it as Map<*, *>)["outcome"] }

/** Calls a promise method as JavaScript would and returns what it resolves. */
fun <T> answer(call: (Promise) -> Unit): T? {
  var value: Any? = null
  var answered = false
  call(object : Promise {
    override fun resolve(result: Any?) {
      value = result
      answered = true
    }
  })
  // Counted in real sleeps: the app's package runs on Robolectric's clock, which stands still here.
  repeat(3_000) {
    if (answered) return@repeat
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
  check(answered) { "no answer" }
  @Suppress("UNCHECKED_CAST")
  return value as T?
}

/** Lets the device clock run; alarms and delayed work due meanwhile fire. */
fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
