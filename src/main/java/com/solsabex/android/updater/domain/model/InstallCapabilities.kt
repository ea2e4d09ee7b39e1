/*
 * Holds the device facts relevant to installing, with canRelaunch defaulting to true.
 */
package com.solsabex.android.updater.domain.model

data class InstallCapabilities(
    val sdkInt: Int,
    val deviceOwner: Boolean,
    val installPermission: InstallPermission,
    val canRelaunch: Boolean = true,
)
