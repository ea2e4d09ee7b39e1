/*
 * Runs one update pass: it first settles any recorded install session, then checks, downloads,
 * verifies and installs, publishing a status at each stage and returning the last one. The
 * pending-install store and the installer hold the session state between runs. A live, fresh
 * session ends the pass early unless an operator asked. Otherwise the session is abandoned and
 * cleared before any new work starts. Failures from the steps propagate as exceptions, and a
 * manual-mode install without an operator stops at Ready once the package is verified.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.CheckResult
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.UpdateStatus
import com.solsabex.android.updater.domain.model.UpdaterConfig
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.DownloadProgress
import com.solsabex.android.updater.domain.port.PendingInstallStore
import com.solsabex.android.updater.domain.port.StatusPublisher
import com.solsabex.android.updater.domain.port.UpdateInstaller

/**
 * One update cycle: check → download → verify → install.
 *
 * `operatorRequested` is true when this run was started by a person. It is not granted any
 * additional authority — verification is never skipped on that path — but it replaces a live
 * install session and lets a manual-mode install proceed.
 */
class RunUpdateCycle(
    private val checkForUpdate: CheckForUpdate,
    private val downloadUpdate: DownloadUpdate,
    private val verifyUpdate: VerifyUpdate,
    private val installUpdate: InstallUpdate,
    private val pending: PendingInstallStore,
    private val installer: UpdateInstaller,
    private val clock: Clock,
    private val config: UpdaterConfig,
) {

    suspend operator fun invoke(operatorRequested: Boolean, publisher: StatusPublisher): UpdateStatus {
        // A live, fresh install session owns the cycle unless an operator asked for a new one:
        // report it rather than starting a new download underneath it.
        pending.read()?.let { resuming ->
            val stillValid = installer.isActive(resuming.sessionId)
            if (stillValid && !operatorRequested && !stale(resuming)) {
                return resuming.statusOf()
            }
            // Only a session the installer still reports active needs abandoning, but the record
            // is cleared in both cases, so a dead or stale session cannot block later runs.
            if (stillValid) installer.abandon(resuming.sessionId)
            pending.clear()
        }

        publisher.publish(UpdateStatus.Checking)
        // A Rejected result throws before anything is downloaded and is reported under the VERIFY
        // stage.
        val release = when (val checked = checkForUpdate()) {
            is CheckResult.UpToDate -> {
                // This is returned without being published, so it reaches the caller only as the
                // return value.
                return UpdateStatus.UpToDate(checked.checkedAt, checked.newerNeedsAndroid)
            }
            is CheckResult.Rejected -> throw UpdateException(
                stage = UpdateStage.VERIFY,
                reason = checked.reason,
                detail = "${checked.release.version} was refused earlier",
            )
            is CheckResult.Available -> checked.release
        }

        // Publishing 0 first shows the download as started before the first progress callback
        // arrives.
        publisher.publish(UpdateStatus.Downloading(release, 0))
        val progress = DownloadProgress { read ->
            publisher.publish(UpdateStatus.Downloading(release, read))
        }
        val file = downloadUpdate(release, progress)

        publisher.publish(UpdateStatus.Verifying(release))
        // Any verification failure throws here, so the install steps below only ever see a
        // verified package.
        val verified = verifyUpdate(release, file)

        val mode = installUpdate.mode()
        if (!mode.automatic && !operatorRequested) {
            // Verified but not installed: a manual install waits for the operator.
            return UpdateStatus.Ready(release)
        }

        publisher.publish(UpdateStatus.Installing(release, mode))
        // The operator flag is passed through to the install, and the method then returns the same
        // Installing status it just published.
        installUpdate(verified, mode, operatorRequested)
        return UpdateStatus.Installing(release, mode)
    }

    // A session whose start lies in the future (clock moved back) also counts as stale.
    private fun stale(record: PendingInstall): Boolean {
        // For example, a record started at 1000 and read at 900 gives an elapsed time of -100, so
        // it counts as stale.
        val elapsed = clock.now() - record.startedAt
        return elapsed < 0L || elapsed > config.sessionTimeoutMs
    }

    /**
     * When a recorded session is resumed, its status comes from the mode saved with it, not from
     * the current installUpdate.mode().
     */
    private fun PendingInstall.statusOf(): UpdateStatus = if (mode.automatic) {
        UpdateStatus.Installing(release, mode)
    } else {
        UpdateStatus.AwaitingConfirmation(release)
    }
}
