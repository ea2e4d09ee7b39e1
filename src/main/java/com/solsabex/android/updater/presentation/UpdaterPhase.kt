/*
 * Ten values, seven of which share names with the UpdateStatus kinds that RunUpdateCycle publishes
 * or returns.
 */
package com.solsabex.android.updater.presentation

/**
 * Coarse lifecycle, for callers that branch on the kind of work rather than its progress.
 */
enum class UpdaterPhase {
    DISABLED,
    IDLE,
    CHECKING,
    UP_TO_DATE,
    DOWNLOADING,
    VERIFYING,
    READY,
    INSTALLING,
    AWAITING_CONFIRMATION,
    FAILED,
}
