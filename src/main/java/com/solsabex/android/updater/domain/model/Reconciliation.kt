package com.solsabex.android.updater.domain.model

/**
 * The result of looking at what actually happened since the last launch,
 * against what was recorded before it.
 */
sealed class Reconciliation {

    /** Nothing in flight, or nothing yet to conclude. */
    object None : Reconciliation()

    /** The installer is still working on it. */
    data class InProgress(val pending: PendingInstall) : Reconciliation()

    /** The installation is finished. */
    data class Completed(val update: CompletedUpdate) : Reconciliation()

    /** The attempt is over without having replaced anything. */
    data class Abandoned(val pending: PendingInstall) : Reconciliation()
}
