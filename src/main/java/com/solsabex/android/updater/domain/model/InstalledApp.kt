package com.solsabex.android.updater.domain.model

/**
 * What the package manager reports about the installed app.
 */
data class InstalledApp(
    val packageName: String,
    val version: AppVersion,
    val signers: Set<Sha256>,
    val installerPackage: String?,
)
