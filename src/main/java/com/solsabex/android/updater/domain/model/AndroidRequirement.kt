package com.solsabex.android.updater.domain.model

/** A version together with the minimum Android SDK it needs. */
data class AndroidRequirement(val version: AppVersion, val minSdk: Int)
