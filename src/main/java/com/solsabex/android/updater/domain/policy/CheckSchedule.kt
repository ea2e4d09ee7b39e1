/*
 * Computes how long to wait before update checks. The first delay resumes whatever is left of the
 * check interval, and later delays add random jitter of up to 10% of the interval.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.UpdaterConfig
import kotlin.random.Random

class CheckSchedule(
    private val config: UpdaterConfig,
    private val random: Random,
) {

    fun firstDelay(lastCheckedAt: Long?, now: Long, updateWaiting: Boolean): Long {
        if (updateWaiting) return config.startDelayMs
        val elapsed = lastCheckedAt?.let { now - it } ?: return config.startDelayMs
        if (elapsed < 0 || elapsed >= config.checkIntervalMs) return config.startDelayMs
        // E.g. interval 3600000 and last check 600000 ms ago gives 3000000, never below
        // startDelayMs.
        return maxOf(config.startDelayMs, config.checkIntervalMs - elapsed)
    }

    fun nextDelay(): Long {
        val jitter = (config.checkIntervalMs * JITTER).toLong()
        if (jitter <= 0) return config.checkIntervalMs
        // nextLong excludes its upper bound, so the +1 keeps the range even: interval 1000 gives
        // 900..1100.
        return config.checkIntervalMs + random.nextLong(-jitter, jitter + 1)
    }

    companion object {
        private const val JITTER = 0.10
    }
}
