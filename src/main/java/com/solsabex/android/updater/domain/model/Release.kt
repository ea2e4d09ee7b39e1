package com.solsabex.android.updater.domain.model

/**
 * A release as published — the [version] its URL serves, where to fetch it,
 * and the size and digest that the downloaded bytes are checked against.
 */
data class Release(
    val version: AppVersion,
    val url: String,
    val bytes: Long,
    val sha256: Sha256,
    /** Runtime minSdk; zero when not given. */
    val minSdk: Int = 0,
)
