/*
 * Starts the Sentry Android SDK with the stored error-report account. Without a stored account
 * Sentry is not started. Every error event is classified into a SentryEventKind and sent only
 * while the account's daily allowance admits it; the day's counts are written back. A profiling
 * share above zero starts a profile that stops after the account's seconds.
 */
package com.solsabex.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import io.sentry.ProfileLifecycle
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SentryStartup(private val application: Application) {

  /** [atProcessStart] is false when an adopted account restarts the SDK in a running process. */
  fun start(atProcessStart: Boolean = true) {
    val account = SentryAccountStore(application).read() ?: return
    val profiled = account.profiling.share > 0.0 && account.profiling.seconds > 0
    SentryAndroid.init(application) { options ->
      options.dsn = account.dsn
      // Past ANRs are reported once, when the process starts.
      options.isReportHistoricalAnrs = atProcessStart
      if (profiled) {
        options.profileSessionSampleRate = account.profiling.share
        options.profileLifecycle = ProfileLifecycle.MANUAL
      }
      options.setBeforeSend { event, _ -> if (admit(account, kindOf(event))) event else null }
    }
    if (profiled) {
      Sentry.startProfiler()
      Handler(Looper.getMainLooper()).postDelayed({ Sentry.stopProfiler() }, account.profiling.seconds * 1_000L)
    }
  }

  private fun admit(account: SentryAccount, kind: SentryEventKind): Boolean = synchronized(LOCK) {
    val store = SentryAccountStore(application)
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val counts = account.allowance.admit(store.readCounts(today), kind, today) ?: return false
    store.writeCounts(counts)
    true
  }

  private fun kindOf(event: SentryEvent): SentryEventKind {
    val mechanisms = event.exceptions.orEmpty().mapNotNull { it.mechanism?.type }
    return when {
      mechanisms.any { it == "ANR" || it == "AppExitInfo" } -> SentryEventKind.ANR
      event.isCrashed -> SentryEventKind.FATAL
      else -> SentryEventKind.ERROR
    }
  }

  companion object {
    private val LOCK = Any()
  }
}
