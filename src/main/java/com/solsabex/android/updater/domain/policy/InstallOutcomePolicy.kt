/*
 * Maps an install outcome and its pending install, if any, to the follow-up reaction. Only a
 * confirmation request leads to any action.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.InstallOutcome
import com.solsabex.android.updater.domain.model.InstallReaction
import com.solsabex.android.updater.domain.model.PendingInstall

class InstallOutcomePolicy {

    fun react(outcome: InstallOutcome, pending: PendingInstall?): InstallReaction =
        when (outcome) {
            is InstallOutcome.NeedsConfirmation ->
                if (pending?.operatorRequested == true) InstallReaction.PROMPT
                else InstallReaction.ABANDON
            is InstallOutcome.Succeeded,
            is InstallOutcome.Failed,
            -> InstallReaction.NONE
        }
}
