/*
 * Builds and checks pause markers in elapsed-realtime millis. until() clamps the requested length
 * to 0..MAX_MS, and isActive() accepts a marker only while it lies at most MAX_MS ahead of now.
 */
package com.solsabex.android

/**
 * Pure pause-marker arithmetic: how long the auto-launch stays off. A pause always has a ceiling,
 * so a forgotten marker cannot disable the auto-launch for good.
 */
object AutoLaunchPause {

    /**
     * A single pause may never outlive this, no matter what was persisted.
     */
    const val MAX_MS: Long = 15 * 60_000L

    /** Pause length while an update waits for confirmation. */
    const val UPDATE_CONFIRMATION_MS: Long = 10 * 60_000L

    /** Pause length for operator settings. */
    const val OPERATOR_SETTINGS_MS: Long = 5 * 60_000L

    /** The instant until which it is off, given "now" and a requested length. */
    fun until(now: Long, durationMs: Long): Long = now + durationMs.coerceIn(0L, MAX_MS)

    /**
     * Paused at [now]? A marker in the past means the pause ended; a marker further out than
     * [MAX_MS] can only be corruption and is ignored.
     */
    fun isActive(now: Long, pausedUntil: Long): Boolean {
        // Example with MAX_MS 900_000 and now 1_000: a marker of 601_000 is active, 2_000_000 is
        // ignored, and 1_000 has already ended.
        val remaining = pausedUntil - now
        return pausedUntil > now && remaining <= MAX_MS
    }
}
