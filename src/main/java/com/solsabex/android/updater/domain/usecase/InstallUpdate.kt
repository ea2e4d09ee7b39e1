/*
 * Installs a verified package in two steps: prepare stages it into a session, then commit starts
 * the install. Between the steps, a PendingInstall is written with the session id, start time, the
 * installed version before the update and the operator flag. Later outcome handling and
 * reconciliation match against that record. If prepare fails, nothing is written. If commit fails,
 * the record is cleared and the session abandoned before the error is rethrown. mode is separate
 * so callers can choose the InstallMode first.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.VerifiedPackage
import com.solsabex.android.updater.domain.policy.InstallModePolicy
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.InstallCapabilitiesSource
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.PendingInstallStore
import com.solsabex.android.updater.domain.port.UpdateInstaller
import org.json.JSONException

/**
 * Commits a verified package through an install session: record the
 * pending intent before commit, and roll it back if the commit fails.
 */
class InstallUpdate(
    private val installer: UpdateInstaller,
    private val capabilities: InstallCapabilitiesSource,
    private val modePolicy: InstallModePolicy,
    private val pending: PendingInstallStore,
    private val installedApp: InstalledAppSource,
    private val clock: Clock
) {
    fun mode(): InstallMode = modePolicy.select(capabilities.read())

    @Throws(UpdateException::class, JSONException::class)
    operator fun invoke(verified: VerifiedPackage, mode: InstallMode, operatorRequested: Boolean): PendingInstall {
        // A prepare failure escapes before anything is stored, so there is no record or session to
        // roll back.
        val sessionId = guarded { installer.prepare(verified.file, mode) }
        val release = verified.release
        val intent = PendingInstall(
            release,
            mode,
            sessionId,
            clock.now(),
            installedApp.read().version,
            operatorRequested
        )
        // The record is written before commit so that an outcome arriving for this session can
        // already find it.
        pending.write(intent)
        try {
            guarded { installer.commit(sessionId) }
        } catch (error: UpdateException) {
            pending.clear()
            installer.abandon(sessionId)
            throw error
        }
        return intent
    }

    /** Maps any escaping platform exception to a typed updater failure. */
    private fun <T> guarded(block: () -> T): T =
        try {
            block()
        } catch (error: UpdateException) {
            // This rethrows as is so the original stage and reason survive; without it, the
            // catch-all below would rewrap it as INSTALL_FAILED.
            throw error
        } catch (error: Exception) {
            // Other exceptions become INSTALL_FAILED, passing along the exception's simple class
            // name and the original exception.
            throw UpdateException(
                UpdateStage.INSTALL,
                FailureReason.INSTALL_FAILED,
                error.javaClass.simpleName, error
            )
        }
}
