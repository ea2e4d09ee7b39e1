/*
 * Models the three outcomes of an update check: nothing installable is newer, a release is
 * available, or a release was refused for a stated reason.
 */
package com.solsabex.android.updater.domain.model

sealed class CheckResult {
    data class UpToDate(
        val checkedAt: Long,
        /** A newer version this device cannot run, with the Android SDK it needs, if any. */
        val newerNeedsAndroid: AndroidRequirement? = null,
    ) : CheckResult()

    data class Available(val release: Release) : CheckResult()

    data class Rejected(val release: Release, val reason: FailureReason) : CheckResult()
}
