/*
 * Uncaught-exception handler that asks ProcessPhoenix to relaunch MainActivity with restart type
 * 3. It then passes the exception to the previously installed handler or, if there is none, exits
 * with status 2.
 */
package com.solsabex.android

import android.content.Context
import android.content.Intent
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlin.system.exitProcess

/**
 * Relaunches [MainActivity] after an uncaught exception, then hands it to the previous handler or
 * ends the process.
 */
class CrashRelaunchHandler(
  private val context: Context,
  private val previous: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

  override fun uncaughtException(thread: Thread, ex: Throwable) {
    // A failure while relaunching is swallowed so the exception still reaches the previous handler
    // or the exit.
    runCatching {
      val intent = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TASK drops the existing task so the relaunched activity starts in a fresh one.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        putExtra(DeviceModule.KEY_RESTART_TYPE, CRASH_LAUNCH)
      }
      ProcessPhoenix.triggerRebirth(context, intent)
    }
    if (previous == null) exitProcess(2) else previous.uncaughtException(thread, ex)
  }

  companion object {
    private const val CRASH_LAUNCH = 3
  }
}
