package com.solsabex.android.updater.presentation

import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.model.InstallCapabilities
import com.solsabex.android.updater.domain.model.InstalledApp

/** Device facts the UI shows alongside the update state. */
data class UpdaterEnvironment(
    val installed: InstalledApp,
    val capabilities: InstallCapabilities,
    val permissionSettingsAvailable: Boolean,
    /** Time of the last release check, if any. */
    val lastCheckedAt: Long?,
    val lastUpdate: CompletedUpdate?,
)
