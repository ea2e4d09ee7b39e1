/*
 * Journals why the app's earlier processes ended (API 30+): each exit since
 * AutoLaunchStore.lastExitAt that was a low-memory kill, a crash, an ANR or a stop is recorded as
 * its auto-launch outcome, oldest first, and lastExitAt moves on to the newest exit read.
 */
package com.solsabex.android

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Application
import android.content.Context
import android.os.Build
import com.solsabex.android.model.AutoLaunchOutcome

class ExitReasons(private val application: Application) {
  fun journal() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
    val since = AutoLaunchStore.lastExitAt(application)
    val exits = manager.getHistoricalProcessExitReasons(application.packageName, 0, 0)
      .filter { it.timestamp > since }
      .sortedBy { it.timestamp }
    for (exit in exits) {
      outcomeOf(exit.reason)?.let { AutoLaunchStore.record(application, exit.timestamp, it) }
    }
    exits.lastOrNull()?.let { AutoLaunchStore.markLastExitAt(application, it.timestamp) }
  }

  private fun outcomeOf(reason: Int): AutoLaunchOutcome? = when (reason) {
    ApplicationExitInfo.REASON_LOW_MEMORY -> AutoLaunchOutcome.EXIT_LOW_MEMORY
    ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> AutoLaunchOutcome.EXIT_CRASH
    ApplicationExitInfo.REASON_ANR -> AutoLaunchOutcome.EXIT_ANR
    ApplicationExitInfo.REASON_USER_STOPPED -> AutoLaunchOutcome.EXIT_STOPPED
    else -> null
  }
}
