/*
 * Models the three ways one install session can end; every outcome carries its session id, and a
 * failure adds a reason and free-text detail.
 */
package com.solsabex.android.updater.domain.model

/**
 * The result PackageInstaller reports for one install session.
 */
sealed class InstallOutcome {

    /**
     * Declared on the base class so any outcome yields its session id without first checking which
     * subtype it is.
     */
    abstract val sessionId: Int

    /** The app was actually replaced by the new package. */
    data class Succeeded(override val sessionId: Int) : InstallOutcome()

    /** The user must confirm an external install action. */
    data class NeedsConfirmation(override val sessionId: Int) : InstallOutcome()

    /** Blocked, aborted or otherwise not installed. */
    data class Failed(
        override val sessionId: Int,
        val reason: FailureReason,
        val detail: String,
    ) : InstallOutcome()
}
