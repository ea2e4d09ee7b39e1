/*
 * Models every state the updater can report as one sealed class, so a `when` over UpdateStatus can
 * cover each case without an else branch. Stateless phases are singleton objects, while the others
 * are data classes that carry the release, progress or failure details.
 */
package com.solsabex.android.updater.domain.model

/**
 * The updater state machine.
 */
sealed class UpdateStatus {
    object Idle : UpdateStatus()

    object Checking : UpdateStatus()

    data class UpToDate(
        val checkedAt: Long,
        /**
         * Non-null when a newer release exists that needs a newer Android version.
         */
        val newerNeedsAndroid: AndroidRequirement? = null,
    ) :
        UpdateStatus()

    /**
     * Holds only the running count of bytes received, with no total, so any progress fraction must
     * come from elsewhere.
     */
    data class Downloading(
        val release: Release,
        val receivedBytes: Long,
    ) : UpdateStatus()

    data class Verifying(val release: Release) : UpdateStatus()

    data class Ready(val release: Release) : UpdateStatus()

    data class AwaitingConfirmation(val release: Release) : UpdateStatus()

    data class Installing(
        val release: Release,
        val mode: InstallMode,
    ) : UpdateStatus()

    /**
     * The release is nullable because a failure can be reported before any release is known.
     */
    data class Failed(
        val failure: UpdateFailure,
        val release: Release?,
        val retryAt: Long,
    ) : UpdateStatus()

    data class Disabled(val reason: DisabledReason) : UpdateStatus()
}
