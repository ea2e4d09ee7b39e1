/*
 * Schedules the auto-launch check on the main thread 5 and 15 seconds after each time the screen
 * turns on. The receiver is registered against the application context and is not exported.
 * onReceive posts the one shared check runnable once for each delay. A successful run removes any
 * post still pending. If registration throws, the screen-on relaunch simply never happens.
 */
package com.solsabex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.solsabex.android.model.AutoLaunchTrigger

class ScreenOnRelaunch private constructor(
  private val application: Context,
) : BroadcastReceiver() {
  /**
   * The handler is on the main looper, so every check runs on the main thread and removeCallbacks
   * sees the same queue that onReceive posted to.
   */
  private val handler = Handler(Looper.getMainLooper())

  private val check = object : Runnable {
    override fun run() {
      if (AutoLaunchCheck.run(application, AutoLaunchTrigger.SCREEN_ON)) {
        // If the 5 s check returns true, the 15 s post is dropped; if it returns false, the later
        // check still runs.
        handler.removeCallbacks(this)
      }
    }
  }

  /**
   * Schedules the auto-launch check at each delay in [CHECKS_AFTER_WAKE_MS] after the
   * screen turns on. A successful check cancels the probes still pending.
   */
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_SCREEN_ON) return

    // Clearing first means a second SCREEN_ON within 15 s restarts the schedule instead of queuing
    // four checks.
    handler.removeCallbacks(check)
    for (delay in CHECKS_AFTER_WAKE_MS) handler.postDelayed(check, delay)
  }

  companion object {
    /** Delays after SCREEN_ON at which the auto-launch check runs. */
    val CHECKS_AFTER_WAKE_MS = longArrayOf(5_000L, 15_000L)

    fun register(context: Context) {
      val application = context.applicationContext
      try {
        ContextCompat.registerReceiver(
          application,
          ScreenOnRelaunch(application),
          IntentFilter(Intent.ACTION_SCREEN_ON),
          ContextCompat.RECEIVER_NOT_EXPORTED,
        )
      } catch (throwable: Throwable) {
        // Registration is best-effort; a failure is ignored.
      }
    }
  }
}
