/*
 * Exercises the Sentry account and its daily event allowance, from the React module down to the
 * plain rules. The first test adopts an account through SentryAccountModule and lets an app-scope
 * coroutine fail twice. It then sends a crash to the default handler and checks the counts
 * SentryAccountStore keeps under today's date. The other tests build accounts, allowances and
 * profiling directly, to show which inputs are refused and how admit turns one day's counts into
 * the next.
 */
package com.solsabex.android

import androidx.startup.AppInitializer
import com.facebook.react.bridge.Arguments
import com.solsabex.android.init.AppScopeInitializer
import com.solsabex.testing.exitsBlocked
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ErrorReportsTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Reads the stored counts under today's date, formatted as yyyy-MM-dd.
   */
  private fun counts() = SentryAccountStore(app).readCounts(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))

  @Test
  fun anAdoptedAccountCountsCrashesAndDropsErrorsPastTheDaysAllowance() {
    startApp()
    val module = reactContext.getNativeModule("SentryAccount") as SentryAccountModule
    val account = mapOf("dsn" to "http://key@localhost:9/1", "fatalPerDay" to 1, "anrPerDay" to 1, "errorsPerDay" to 1)
    // Adopting a new account answers restarted, adopting the same one again answers kept, and one
    // lacking anrPerDay is refused.
    assertEquals("restarted", answer<String> { module.adopt(Arguments.makeNativeMap(account), it) })
    assertEquals("kept", answer<String> { module.adopt(Arguments.makeNativeMap(account), it) })
    assertEquals("refused", answer<String> { module.adopt(Arguments.makeNativeMap(account - "anrPerDay"), it) })

    // Both failures launched in a child of the app-wide scope are logged under the
    // FirebaseCrashlytics tag. With errorsPerDay 1, only one of them is counted.
    val scope = AppInitializer.getInstance(app).initializeComponent(AppScopeInitializer::class.java).child()
    runBlocking { repeat(2) { scope.launch { throw IllegalStateException("failed $it") }.join() } }
    assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size)
    assertEquals(1, counts().errors)

    // The default uncaught-exception handler exits with status 2, restarts the app with type 3 and
    // counts one fatal event.
    val exit = runCatching {
      exitsBlocked { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash")) }
    }
    assertEquals("exit 2", exit.exceptionOrNull()?.message)
    val rebirth = startedActivities().single().getParcelableArrayListExtra<android.content.Intent>("phoenix_restart_intents")!!.single()
    assertEquals(3, rebirth.getIntExtra("KEY_RESTART_TYPE", 0))
    assertEquals(1, counts().fatal)
  }

  @Test
  fun anAccountNeedsAWellFormedDsnAndBoundedLimits() {
    val allowance = SentryEventAllowance.bounded(1, 1, 1)
    assertNotNull(SentryAccount.of("https://key@o1.ingest.example/42", allowance))
    // The accepted DSN has a key before @, a host and a project path; these lack the key or the
    // project, use ftp, or are not a URL.
    listOf("https://o1.ingest.example/42", "https://key@o1.ingest.example/", "ftp://key@host/1", "not a dsn")
      .forEach { assertNull(it, SentryAccount.of(it, allowance)) }
    assertNull(SentryAccount.of("https://key@host/1", null))
    // Both a negative limit and 1,001 make bounded return null.
    assertNull(SentryEventAllowance.bounded(1, -1, 1))
    assertNull(SentryEventAllowance.bounded(1, 1, 1_001))
    // bounded(1.5, 10) yields NONE rather than an adjusted profile.
    assertEquals(SentryProfiling.NONE, SentryProfiling.bounded(1.5, 10))
  }

  @Test
  fun theAllowanceCountsEachKindPerDayAndStartsAgainTheNextDay() {
    // anrPerDay is 0, so no ANR is admitted on any day.
    val allowance = SentryEventAllowance(fatalPerDay = 1, anrPerDay = 0, errorsPerDay = 2)
    // admit returns the next counts, or null when that kind's allowance for the date is used up.
    val first = allowance.admit(SentryDailyCounts("2026-12-24"), SentryEventKind.FATAL, "2026-12-24")!!
    assertNull(allowance.admit(first, SentryEventKind.FATAL, "2026-12-24"))
    assertNull(allowance.admit(first, SentryEventKind.ANR, "2026-12-24"))
    // Each kind has its own count, so an error still fits after a fatal: errors go from 0 to 1
    // while fatal stays 1.
    assertEquals(SentryDailyCounts("2026-12-24", fatal = 1, errors = 1), allowance.admit(first, SentryEventKind.ERROR, "2026-12-24"))
    // A new date starts from zero, so the fatal admitted on the 25th leaves fatal at 1, not 2.
    assertEquals(SentryDailyCounts("2026-12-25", fatal = 1), allowance.admit(first, SentryEventKind.FATAL, "2026-12-25"))
  }
}
