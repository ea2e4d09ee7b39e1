/*
 * Computes the wait before retrying after a failed update attempt, using exponential backoff
 * capped at the check interval.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.UpdateFailure
import com.solsabex.android.updater.domain.model.UpdaterConfig

class RetryPolicy(private val config: UpdaterConfig) {

    fun delayAfter(failure: UpdateFailure, consecutive: Int): Long {
        // A missing release, or a reason that rejects the release, waits a full interval instead
        // of backing off.
        if (failure.reason == FailureReason.NO_RELEASE || failure.reason.rejectsRelease) {
            return config.checkIntervalMs
        }
        val exponent = (consecutive - 1).coerceIn(0, MAX_DOUBLINGS)
        // E.g. base 1000 on the third consecutive failure gives 1000 shl 2 = 4000. The exponent is
        // clamped to 0..16, so a count of 0 or less acts like 1.
        return (config.retryBaseMs shl exponent).coerceAtMost(config.checkIntervalMs)
    }

    companion object {
        private const val MAX_DOUBLINGS = 16
    }
}
