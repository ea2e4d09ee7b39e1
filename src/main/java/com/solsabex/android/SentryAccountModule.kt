/*
 * A React Native module whose adopt method takes an account map from JavaScript and validates it
 * through SentryAccount.of and the bounded factories. It then stores the account and restarts the
 * Sentry SDK only when the DSN differs from the one the running SDK reports. The promise resolves
 * with one of three strings. Missing fields become sentinel values: -1 for limits, 0.0 for the
 * share and null for the DSN.
 */
package com.solsabex.android

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import io.sentry.Sentry

class SentryAccountModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  /**
   * Adopts a Sentry account — the key, the daily allowances and the profiling limits —
   * and stores it. Resolves [REFUSED] for an invalid account, [KEPT] when the running SDK
   * already uses the same DSN, and [RESTARTED] after the SDK was started again with the
   * new account.
   */
  @ReactMethod
  fun adopt(account: ReadableMap, promise: Promise) {
    val application = reactApplicationContext.applicationContext as Application

    // A missing or null limit becomes -1, which bounded rejects, so all three per-day limits are
    // required. intOf truncates through toInt, so 2.9 becomes 2, and numbers beyond Int range
    // clamp to Int.MAX_VALUE or Int.MIN_VALUE, which bounded also rejects.
    val adopted = SentryAccount.of(
      account.stringOf(DSN_KEY),
      SentryEventAllowance.bounded(
        account.intOf(FATAL_KEY),
        account.intOf(ANR_KEY),
        account.intOf(ERRORS_KEY),
      ),
      SentryProfiling.bounded(
        account.doubleOf(PROFILE_SHARE_KEY),
        account.intOf(PROFILE_SECONDS_KEY),
      ),
    )
    if (adopted == null) {
      promise.resolve(REFUSED)
      return
    }

    // Only a changed DSN restarts the SDK; otherwise the stored account is enough.
    val before = runCatching {
      // If reading the current options throws, before is null. Null never equals the non-null
      // adopted DSN, so the flow falls through to a restart.
      Sentry.getCurrentScopes().options.dsn
    }.getOrNull()
    // The write comes before the DSN comparison, so even a KEPT result stores the new allowance
    // and profiling limits.
    SentryAccountStore(application).write(adopted)
    if (before == adopted.dsn) {
      promise.resolve(KEPT)
      return
    }

    // The promise resolves only after start returns on the UI thread.
    UiThreadUtil.runOnUiThread {
      SentryStartup(application).start(false)
      promise.resolve(RESTARTED)
    }
  }

  /** The string at [key], or null when it is missing or null. */
  private fun ReadableMap.stringOf(key: String): String? =
    if (hasKey(key) && !isNull(key)) getString(key) else null

  /** The number at [key] as an Int, or -1 when it is missing or null. */
  private fun ReadableMap.intOf(key: String): Int =
    if (hasKey(key) && !isNull(key)) getDouble(key).toInt() else -1

  /** The number at [key], or 0.0 when it is missing or null. */
  private fun ReadableMap.doubleOf(key: String): Double =
    if (hasKey(key) && !isNull(key)) getDouble(key) else 0.0

  companion object {
    const val NAME: String = "SentryAccount"
    private const val DSN_KEY = "dsn"
    private const val FATAL_KEY = "fatalPerDay"
    private const val ANR_KEY = "anrPerDay"
    private const val ERRORS_KEY = "errorsPerDay"
    private const val PROFILE_SHARE_KEY = "profileShare"
    private const val PROFILE_SECONDS_KEY = "profileSeconds"
    private const val REFUSED = "refused"
    private const val KEPT = "kept"
    private const val RESTARTED = "restarted"
  }
}
