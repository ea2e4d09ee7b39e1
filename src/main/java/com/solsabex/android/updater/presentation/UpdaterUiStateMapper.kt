/*
 * Turns one UpdateStatus and an UpdaterEnvironment into an UpdaterUiState. map uses
 * when-expressions and casts to pull the phase, the release and any failure out of the status. It
 * asks InstallModePolicy for the install mode and the unattended flag, and derives the action
 * flags from the status type and the capabilities. The mapper keeps no state of its own between
 * calls.
 */
package com.solsabex.android.updater.presentation

import com.solsabex.android.updater.domain.model.InstallPermission
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.UpdateStatus
import com.solsabex.android.updater.domain.policy.InstallModePolicy

/** Pure mapping from the engine status plus observed capability facts to stable UI semantics. */
class UpdaterUiStateMapper(
    private val modePolicy: InstallModePolicy,
) {

    /**
     * canInstallNow is true for Ready and AwaitingConfirmation, and for a Failed status that still
     * has a release and failed at the INSTALL stage. canCheckNow is false when the status is
     * Disabled or busy.
     */
    fun map(status: UpdateStatus, environment: UpdaterEnvironment): UpdaterUiState {
        val capabilities = environment.capabilities
        // This value is null unless the status is Failed. It also feeds failure, retryAt and the
        // install-retry check.
        val failure = status as? UpdateStatus.Failed
        val downloading = status as? UpdateStatus.Downloading
        // The release is null for Idle, Checking, UpToDate and Disabled, so availableVersion is
        // null in those phases.
        val release = releaseOf(status)

        // lastCheckedAt prefers the checkedAt of an UpToDate status and otherwise falls back to
        // the environment's value. canRequestInstallPermission is true only when permission is
        // DENIED and the settings screen is available.
        return UpdaterUiState(
            phase = phaseOf(status),
            installedVersion = environment.installed.version,
            availableVersion = release?.version,
            progressPercent = downloading?.let { percent(it.receivedBytes, it.release.bytes) },
            installMode = modePolicy.select(capabilities),
            installPermission = capabilities.installPermission,
            unattendedAfterGrant = modePolicy.unattendedAfterGrant(capabilities),
            relaunchAllowed = capabilities.canRelaunch,
            canRequestInstallPermission =
                capabilities.installPermission == InstallPermission.DENIED &&
                    environment.permissionSettingsAvailable,
            canCheckNow =
                status !is UpdateStatus.Disabled &&
                    !busy(status),
            canInstallNow =
                status is UpdateStatus.Ready ||
                    status is UpdateStatus.AwaitingConfirmation ||
                    (failure?.release != null && failure.failure.stage == UpdateStage.INSTALL),
            lastCheckedAt = (status as? UpdateStatus.UpToDate)?.checkedAt
                ?: environment.lastCheckedAt,
            failure = failure?.failure,
            retryAt = failure?.retryAt,
            disabledReason = (status as? UpdateStatus.Disabled)?.reason,
            lastUpdate = environment.lastUpdate,
            newerNeedsAndroid = (status as? UpdateStatus.UpToDate)?.newerNeedsAndroid,
        )
    }

    /**
     * This when has no else branch, so it must be exhaustive and every UpdateStatus subtype needs
     * its own phase here.
     */
    private fun phaseOf(status: UpdateStatus): UpdaterPhase = when (status) {
        is UpdateStatus.Idle -> UpdaterPhase.IDLE
        is UpdateStatus.Checking -> UpdaterPhase.CHECKING
        is UpdateStatus.UpToDate -> UpdaterPhase.UP_TO_DATE
        is UpdateStatus.Downloading -> UpdaterPhase.DOWNLOADING
        is UpdateStatus.Verifying -> UpdaterPhase.VERIFYING
        is UpdateStatus.Ready -> UpdaterPhase.READY
        is UpdateStatus.Installing -> UpdaterPhase.INSTALLING
        is UpdateStatus.AwaitingConfirmation -> UpdaterPhase.AWAITING_CONFIRMATION
        is UpdateStatus.Failed -> UpdaterPhase.FAILED
        is UpdateStatus.Disabled -> UpdaterPhase.DISABLED
    }

    /**
     * The else branch returns null, so any subtype not listed here gets no availableVersion.
     */
    private fun releaseOf(status: UpdateStatus): Release? = when (status) {
        is UpdateStatus.Downloading -> status.release
        is UpdateStatus.Verifying -> status.release
        is UpdateStatus.Ready -> status.release
        is UpdateStatus.Installing -> status.release
        is UpdateStatus.AwaitingConfirmation -> status.release
        is UpdateStatus.Failed -> status.release
        else -> null
    }

    /**
     * These are the in-progress statuses. Idle, UpToDate, Ready and Failed are not busy, so a
     * check may start from them.
     */
    private fun busy(status: UpdateStatus): Boolean = status is UpdateStatus.Checking ||
        status is UpdateStatus.Downloading || status is UpdateStatus.Verifying ||
        status is UpdateStatus.Installing || status is UpdateStatus.AwaitingConfirmation

    private fun percent(received: Long, total: Long): Int {
        // A zero or negative size would divide by zero, so it reports 0 percent.
        if (total <= 0L) return 0
        // Clamping keeps the result in 0..100, and multiplying before dividing keeps integer
        // precision. For example, 512 of 2048 bytes gives 51200 / 2048 = 25, and 3000 of 2048
        // clamps to 2048 and gives 100.
        return (received.coerceIn(0L, total) * 100L / total).toInt()
    }
}
