package com.solsabex.android.updater.domain.model

/**
 * A package file paired with the release it was verified against.
 */
data class VerifiedPackage(
    val release: Release,
    val file: PackageFile,
)
