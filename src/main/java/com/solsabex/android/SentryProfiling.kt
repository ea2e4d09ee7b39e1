/*
 * The profiling limits of the error-report account: the share of sessions profiled and how many
 * seconds a profile runs. bounded validates values that come from JavaScript or from storage.
 */
package com.solsabex.android

data class SentryProfiling(val share: Double, val seconds: Int) {
  companion object {
    /** No profiling. */
    val NONE: SentryProfiling = SentryProfiling(0.0, 0)

    private const val MAX_SECONDS = 300

    // NONE unless the share lies within 0..1 and the seconds within 0..MAX_SECONDS.
    fun bounded(share: Double, seconds: Int): SentryProfiling =
      if (share in 0.0..1.0 && seconds in 0..MAX_SECONDS) SentryProfiling(share, seconds) else NONE
  }
}
