/*
 * Holds the error-reporting account. The adoption and storage paths build it only through of,
 * which requires a present, well-formed DSN and an allowance. The constructor itself validates
 * nothing.
 */
package com.solsabex.android

import java.net.URI

/**
 * The error-reporting account: the DSN, the daily event allowance and the profiling
 * limits.
 */
data class SentryAccount(
  val dsn: String,
  val allowance: SentryEventAllowance,
  val profiling: SentryProfiling = SentryProfiling.NONE,
) {
  companion object {
    /** An account only when both the DSN and the allowance are present and the DSN is well formed. */
    fun of(
      dsn: String?,
      allowance: SentryEventAllowance?,
      profiling: SentryProfiling = SentryProfiling.NONE,
    ): SentryAccount? =
      if (dsn != null && allowance != null && isDsn(dsn)) {
        SentryAccount(dsn, allowance, profiling)
      } else {
        null
      }

    private val SCHEMES = setOf("https", "http")

    /**
     * A cheap shape check, not a full DSN parser: an http(s) URI with a host, user info
     * and a non-empty path. Anything that fails to parse is rejected.
     */
    private fun isDsn(value: String): Boolean =
      runCatching {
        val uri = URI(value)
        uri.scheme in SCHEMES && !uri.host.isNullOrEmpty() &&
          !uri.rawUserInfo.isNullOrEmpty() && uri.path.trim('/').isNotEmpty()
      }.getOrDefault(false)
  }
}
