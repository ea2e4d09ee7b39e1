/*
 * Holds updater settings: a nullable feed URL plus millisecond timings, each defaulting to a
 * multiple of the companion's unit constants.
 */
package com.solsabex.android.updater.domain.model

/**
 * Runtime configuration for the updater.
 */
data class UpdaterConfig(
    /** The update feed URL. */
    val feedUrl: String?,
    /** Delay before the first automatic check. */
    val startDelayMs: Long = 1 * SECOND,
    /** Interval between scheduled checks. */
    val checkIntervalMs: Long = 6 * HOUR,
    /** Base delay for retries after a failure. */
    val retryBaseMs: Long = 5 * MINUTE,
    /** Timeout for a whole update session. */
    val sessionTimeoutMs: Long = 15 * MINUTE,
) {
    /**
     * These units build on each other: HOUR is 60 × 60 × 1_000 = 3_600_000, so the default
     * six-hour interval is 21_600_000 ms.
     */
    companion object {
        const val SECOND: Long = 1_000L
        const val MINUTE: Long = 60 * SECOND
        const val HOUR: Long = 60 * MINUTE
    }
}
