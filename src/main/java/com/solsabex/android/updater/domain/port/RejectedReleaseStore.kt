/*
 * Port mapping package hashes to a FailureReason. CheckForUpdate treats a null reasonFor result as
 * not rejected.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.Sha256

interface RejectedReleaseStore {
    fun reasonFor(sha256: Sha256): FailureReason?

    fun reject(sha256: Sha256, reason: FailureReason)
}
