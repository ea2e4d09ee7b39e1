/*
 * Reads the pending record and returns None, Completed, InProgress or Abandoned. The Completed and
 * Abandoned paths clear the record, while None and InProgress leave the store untouched. A
 * completed update is also written to history, and all staged packages are purged. After deciding,
 * invoke abandons every installer session except one still in progress, even when nothing was
 * pending.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.model.Reconciliation
import com.solsabex.android.updater.domain.model.UpdaterConfig
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.PackageDownloader
import com.solsabex.android.updater.domain.port.PendingInstallStore
import com.solsabex.android.updater.domain.port.UpdateHistory
import com.solsabex.android.updater.domain.port.UpdateInstaller

/**
 * Resolves a recorded pending install against the running version code:
 * installed >= target means the update completed; otherwise a session that
 * is still active and within the timeout stays in progress, and anything
 * else is abandoned. Sessions other than the one in progress are abandoned.
 */
class ReconcilePendingInstall(
    private val pending: PendingInstallStore,
    private val installedApp: InstalledAppSource,
    private val installer: UpdateInstaller,
    private val history: UpdateHistory,
    private val downloader: PackageDownloader,
    private val clock: Clock,
    private val config: UpdaterConfig,
) {
    operator fun invoke(): Reconciliation =
        reconcile().also { result ->
            val keep = (result as? Reconciliation.InProgress)?.pending?.sessionId
            installer.abandonOthers(keep)
        }

    private fun reconcile(): Reconciliation {
        val record = pending.read()
            ?: return Reconciliation.None
        val runningVersion = installedApp.read().version
        // Only version codes are compared. With a target of 42, a running 42 or 43 counts as
        // completed, and 41 does not.
        if (runningVersion.code >= record.release.version.code) {
            // The entry spans from the version recorded before the install to the one now running,
            // which may be newer than the target.
            val completed =
                CompletedUpdate(
                    record.fromVersion,
                    runningVersion,
                    clock.now(),
                    record.operatorRequested,
                )
            history.recordCompleted(completed)
            pending.clear()
            downloader.purge(null)
            return Reconciliation.Completed(completed)
        }
        // If now is earlier than startedAt, the negative age fails the range check below.
        val age = clock.now() - record.startedAt
        // The range is inclusive. With a 600000 ms timeout, an age of 600000 keeps an active
        // session in progress, while 600001 abandons it.
        val sessionActive =
            installer.isActive(record.sessionId) && age in 0..config.sessionTimeoutMs
        if (sessionActive) {
            return Reconciliation.InProgress(record)
        }
        pending.clear()
        return Reconciliation.Abandoned(record)
    }
}
