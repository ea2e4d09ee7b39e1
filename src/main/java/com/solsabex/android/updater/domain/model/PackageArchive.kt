package com.solsabex.android.updater.domain.model

/**
 * What a downloaded package archive reports about itself, read from disk.
 */
data class PackageArchive(
    val packageName: String,
    val versionCode: Long,
    val signers: Set<Sha256>,
)
