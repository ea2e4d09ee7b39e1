/*
 * Keeps two records in one private preferences file: the account as a JSON string under a single
 * key, and the daily counts as four flat entries. read rebuilds the account through the same
 * validating factories that adoption uses, so a stored entry that no longer validates reads as
 * null. readCounts rolls the counts over to the given day. Both write methods use commit, which
 * blocks until the change is written.
 */
package com.solsabex.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists the adopted Sentry account and the daily event counts in `SharedPreferences`.
 */
class SentryAccountStore(context: Context) {
  private val preferences =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  fun read(): SentryAccount? = runCatching {
    // With no stored entry, read returns null directly. Malformed JSON throws, and runCatching
    // turns that into null as well.
    val json = JSONObject(preferences.getString(ACCOUNT_KEY, null) ?: return null)
    // A missing DSN becomes an empty string, which isDsn rejects, and a missing limit becomes -1,
    // which bounded rejects, so a partial record reads as null.
    SentryAccount.of(
      json.optString(DSN_KEY, ""),
      SentryEventAllowance.bounded(
        json.optInt(FATAL_KEY, -1),
        json.optInt(ANR_KEY, -1),
        json.optInt(ERRORS_KEY, -1),
      ),
      SentryProfiling.bounded(
        json.optDouble(PROFILE_SHARE_KEY, 0.0),
        json.optInt(PROFILE_SECONDS_KEY, 0),
      ),
    )
  }.getOrNull()

  /** Committed synchronously, so the account is stored before the SDK is restarted. */
  fun write(account: SentryAccount) {
    preferences.edit()
      .putString(
        ACCOUNT_KEY,
        JSONObject()
          .put(DSN_KEY, account.dsn)
          .put(FATAL_KEY, account.allowance.fatalPerDay)
          .put(ANR_KEY, account.allowance.anrPerDay)
          .put(ERRORS_KEY, account.allowance.errorsPerDay)
          .put(PROFILE_SHARE_KEY, account.profiling.share)
          .put(PROFILE_SECONDS_KEY, account.profiling.seconds)
          .toString(),
      )
      .commit()
  }

  /**
   * With no stored day, the default is today, so any stored counts are kept. With a stored day of
   * d1 and fatal 3, a read for d2 returns zero counts on d2.
   */
  fun readCounts(today: String): SentryDailyCounts = SentryDailyCounts(
    preferences.getString(DAY_KEY, today) ?: today,
    preferences.getInt(FATAL_COUNT_KEY, 0),
    preferences.getInt(ANR_COUNT_KEY, 0),
    preferences.getInt(ERRORS_COUNT_KEY, 0),
  ).on(today)

  /**
   * The day is stored together with the counts, so a later readCounts for another day discards
   * them.
   */
  fun writeCounts(counts: SentryDailyCounts) {
    preferences.edit()
      .putString(DAY_KEY, counts.day)
      .putInt(FATAL_COUNT_KEY, counts.fatal)
      .putInt(ANR_COUNT_KEY, counts.anr)
      .putInt(ERRORS_COUNT_KEY, counts.errors)
      .commit()
  }

  companion object {
    private const val PREFERENCES = "sentry_account"
    private const val ACCOUNT_KEY = "account"
    private const val DSN_KEY = "dsn"
    private const val FATAL_KEY = "fatalPerDay"
    private const val ANR_KEY = "anrPerDay"
    private const val ERRORS_KEY = "errorsPerDay"
    private const val PROFILE_SHARE_KEY = "profileShare"
    private const val PROFILE_SECONDS_KEY = "profileSeconds"
    private const val DAY_KEY = "day"
    private const val FATAL_COUNT_KEY = "fatal"
    private const val ANR_COUNT_KEY = "anr"
    private const val ERRORS_COUNT_KEY = "errors"
  }
}
