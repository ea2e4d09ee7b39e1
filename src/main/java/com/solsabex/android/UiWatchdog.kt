/*
 * Watches that the resumed MainActivity's UI keeps responding while auto-launch is configured and
 * enabled. A worker thread pings the main thread every PING_MS; when STALL_MS worth of pings in a
 * row go unanswered, it claims the recovery slot (AutoLaunchStore), records UI_STALLED and
 * relaunches the app.
 */
package com.solsabex.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.jakewharton.processphoenix.ProcessPhoenix
import com.solsabex.android.model.AutoLaunchOutcome
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class UiWatchdog(private val application: Application) {
  /** True while a resumed MainActivity is watched. */
  @Volatile var armed: Boolean = false
    private set

  @Volatile private var resumed: Activity? = null
  @Volatile private var enabled = false
  @Volatile private var unanswered = 0
  private var ticks: ScheduledFuture<*>? = null
  private val main = Handler(Looper.getMainLooper())

  fun start() = configurationChanged()

  /** Re-reads whether auto-launch is configured and enabled. */
  fun configurationChanged() {
    val state = AutoLaunchStore.read(application)
    enabled = state.configured && state.enabled
    rearm()
  }

  fun onResumed(activity: Activity) {
    resumed = activity
    rearm()
  }

  fun onPaused(activity: Activity) {
    if (resumed !== activity) return
    resumed = null
    rearm()
  }

  /** A focus change is an answer from the UI. */
  fun onFocusChanged(activity: Activity, hasFocus: Boolean) {
    if (resumed === activity) unanswered = 0
  }

  @Synchronized
  private fun rearm() {
    val watch = enabled && resumed != null
    if (watch == armed) return
    armed = watch
    ticks?.cancel(false)
    ticks = null
    if (watch) {
      unanswered = 0
      ticks = WORKER.scheduleWithFixedDelay(::tick, PING_MS, PING_MS, TimeUnit.MILLISECONDS)
    }
  }

  private fun tick() {
    if (!armed) return
    if (++unanswered * PING_MS > STALL_MS) stalled(SystemClock.elapsedRealtime()) else main.post { unanswered = 0 }
  }

  private fun stalled(now: Long) {
    synchronized(this) {
      armed = false
      ticks?.cancel(false)
      ticks = null
    }
    if (!AutoLaunchStore.claimUiWatchdogRecovery(application, now)) return
    AutoLaunchStore.record(application, System.currentTimeMillis(), AutoLaunchOutcome.UI_STALLED)
    runCatching {
      ProcessPhoenix.triggerRebirth(
        application,
        Intent(application, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
          .putExtra(DeviceModule.KEY_RESTART_TYPE, UI_STALL_RESTART_TYPE),
      )
    }
  }

  companion object {
    const val PING_MS = 1_000L
    const val STALL_MS = 10_000L
    private const val UI_STALL_RESTART_TYPE = 5
    private val WORKER = Executors.newSingleThreadScheduledExecutor { Thread(it, "ui-watchdog").apply { isDaemon = true } }
  }
}
