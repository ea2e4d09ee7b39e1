package com.solsabex.android.updater.domain.model

/** A completed update. */
data class CompletedUpdate(
    val from: AppVersion,
    val to: AppVersion,
    val at: Long,
    val operatorRequested: Boolean,
)
