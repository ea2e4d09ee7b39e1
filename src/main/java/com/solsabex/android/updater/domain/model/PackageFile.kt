package com.solsabex.android.updater.domain.model

/** A package archive on disk: the file and its size. */
data class PackageFile(val path: String, val bytes: Long)
