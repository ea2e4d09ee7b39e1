/*
 * Turns a PackageInstaller status broadcast into an InstallOutcome. map reads the session id,
 * status code and message extras. It returns success or needs-confirmation directly. Every other
 * status becomes Failed, with reasonFor choosing the FailureReason.
 */
package com.solsabex.android.updater.data.install

import android.content.Intent
import android.content.pm.PackageInstaller
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallOutcome

/**
 * Maps the status broadcast [Intent] delivered by [PackageInstaller] to an internal
 * [InstallOutcome].
 */
class InstallStatusMapper {
    fun map(intent: Intent): InstallOutcome {
        // A missing session id becomes -1, which SessionUpdateInstaller.isActive treats as
        // inactive without querying the system.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status defaults to STATUS_FAILURE, which reasonFor does not list, so a
        // malformed broadcast ends as Failed with INSTALL_FAILED.
        val status =
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )
        // An absent message becomes empty, so the Failed detail falls back to "status " followed
        // by the raw code.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        return when (status) {
            PackageInstaller.STATUS_SUCCESS -> InstallOutcome.Succeeded(sessionId)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallOutcome.NeedsConfirmation(sessionId)
            else -> InstallOutcome.Failed(
                sessionId = sessionId,
                reason = reasonFor(status),
                detail = message.ifEmpty { "status $status" },
            )
        }
    }

    private fun reasonFor(status: Int): FailureReason = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> FailureReason.INSTALL_BLOCKED
        PackageInstaller.STATUS_FAILURE_ABORTED -> FailureReason.INSTALL_ABORTED
        PackageInstaller.STATUS_FAILURE_INVALID -> FailureReason.NOT_AN_APK
        // Incompatible and conflicting packages share one reason, so callers cannot tell them
        // apart.
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
        PackageInstaller.STATUS_FAILURE_CONFLICT,
        -> FailureReason.INSTALL_INCOMPATIBLE
        PackageInstaller.STATUS_FAILURE_STORAGE -> FailureReason.INSUFFICIENT_STORAGE
        else -> FailureReason.INSTALL_FAILED
    }
}
