package com.solsabex.android.updater.domain.model

/**
 * The installation in flight.
 *
 * `sessionId` identifies the installer session this install belongs to.
 */
data class PendingInstall(
    val release: Release,
    val mode: InstallMode,
    val sessionId: Int,
    val startedAt: Long,
    val fromVersion: AppVersion,
    val operatorRequested: Boolean,
)
