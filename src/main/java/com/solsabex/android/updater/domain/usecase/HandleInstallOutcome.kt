/*
 * Turns one installer outcome into an OutcomeHandling holding the policy's reaction, an optional
 * status, an optional failure and the release. The pending record counts only when its session id
 * matches the outcome. InstallOutcomePolicy receives the outcome with that record or with null.
 * Depending on the outcome and the reaction, the record is kept or cleared. Failures whose reason
 * rejects the release also put its hash into the rejected store.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.InstallOutcome
import com.solsabex.android.updater.domain.model.InstallReaction
import com.solsabex.android.updater.domain.model.OutcomeHandling
import com.solsabex.android.updater.domain.model.UpdateFailure
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.UpdateStatus
import com.solsabex.android.updater.domain.policy.InstallOutcomePolicy
import com.solsabex.android.updater.domain.port.PendingInstallStore
import com.solsabex.android.updater.domain.port.RejectedReleaseStore

/**
 * Applies one installer broadcast. A broadcast whose sessionId has no
 * matching pending record yields an [OutcomeHandling] without status,
 * failure or release.
 */
class HandleInstallOutcome(
    private val pending: PendingInstallStore,
    private val rejected: RejectedReleaseStore,
    private val policy: InstallOutcomePolicy
) {
    operator fun invoke(outcome: InstallOutcome): OutcomeHandling {
        // A stored record for another session counts as no record, so an outcome for a different
        // session clears and rejects nothing here.
        val record = pending.read()?.takeIf { it.sessionId == outcome.sessionId }
        val reaction = policy.react(outcome, record)
        if (record == null) {
            return OutcomeHandling(reaction, null, null, null)
        }
        val release = record.release
        // Succeeded leaves the pending record in place, so ReconcilePendingInstall can later
        // compare its target with the running version.
        return when (outcome) {
            is InstallOutcome.Succeeded -> OutcomeHandling(
                reaction,
                UpdateStatus.Installing(release, record.mode),
                null,
                release,
            )

            is InstallOutcome.NeedsConfirmation ->
                when (reaction) {
                    // Only PROMPT keeps the pending record and reports AwaitingConfirmation.
                    InstallReaction.PROMPT -> OutcomeHandling(
                        reaction,
                        UpdateStatus.AwaitingConfirmation(release),
                        null,
                        release,
                    )

                    else -> {
                        // Any other reaction drops the record and reports the release as Ready
                        // instead.
                        pending.clear()
                        OutcomeHandling(reaction, UpdateStatus.Ready(release), null, release)
                    }
                }

            is InstallOutcome.Failed -> {
                // Every failure clears the record, whatever its reason.
                pending.clear()
                // Only reasons flagged rejectsRelease store the hash, after which CheckForUpdate
                // passes rejected as true to its policy for that release.
                if (outcome.reason.rejectsRelease) {
                    rejected.reject(release.sha256, outcome.reason)
                }
                OutcomeHandling(
                    reaction,
                    null,
                    UpdateFailure(UpdateStage.INSTALL, outcome.reason, outcome.detail),
                    release,
                )
            }
        }
    }
}
