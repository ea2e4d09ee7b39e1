/*
 * Holds one immutable snapshot of what the updater screen shows: the phase, installed and offered
 * versions, download progress, install mode and permission facts, which actions are enabled, and
 * any failure, retry time or disabled reason.
 */
package com.solsabex.android.updater.presentation

import com.solsabex.android.updater.domain.model.AndroidRequirement
import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.model.DisabledReason
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.InstallPermission
import com.solsabex.android.updater.domain.model.UpdateFailure

/**
 * UpdaterUiStateMapper.map fills each field from one UpdateStatus and its environment; the
 * status-specific fields are null whenever the current status does not carry that value.
 */
data class UpdaterUiState(
    val phase: UpdaterPhase,
    val installedVersion: AppVersion,
    val availableVersion: AppVersion?,
    val progressPercent: Int?,
    val installMode: InstallMode,
    val installPermission: InstallPermission,
    val unattendedAfterGrant: Boolean,
    val relaunchAllowed: Boolean,
    val canRequestInstallPermission: Boolean,
    val canCheckNow: Boolean,
    val canInstallNow: Boolean,
    val lastCheckedAt: Long?,
    val failure: UpdateFailure?,
    val retryAt: Long?,
    val disabledReason: DisabledReason?,
    val lastUpdate: CompletedUpdate?,
    val newerNeedsAndroid: AndroidRequirement?,
)
