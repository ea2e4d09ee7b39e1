/*
 * Picks how an update gets installed from the device capabilities. Device owner comes first.
 * Unattended install needs SDK 31+, granted install permission and the ability to relaunch;
 * otherwise the user confirms. unattendedAfterGrant is true only when select falls back to
 * confirmation although the SDK supports unattended install.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.InstallCapabilities
import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.InstallPermission

class InstallModePolicy {

    fun select(capabilities: InstallCapabilities): InstallMode =
        when {
            // Device owner takes precedence, but only on SDK 23 or higher.
            ownsDevice(capabilities) -> InstallMode.DEVICE_OWNER
            supportsUnattended(capabilities) &&
                capabilities.installPermission == InstallPermission.GRANTED &&
                capabilities.canRelaunch -> InstallMode.UNATTENDED
            else -> InstallMode.CONFIRMATION
        }

    fun unattendedAfterGrant(capabilities: InstallCapabilities): Boolean {
        if (ownsDevice(capabilities)) return false
        if (!supportsUnattended(capabilities)) return false
        // NOT_APPLICABLE permission rules this out. The result is true when permission is DENIED
        // or the app cannot relaunch.
        if (capabilities.installPermission == InstallPermission.NOT_APPLICABLE) return false
        return capabilities.installPermission == InstallPermission.DENIED ||
            !capabilities.canRelaunch
    }

    private fun ownsDevice(capabilities: InstallCapabilities) =
        capabilities.deviceOwner && capabilities.sdkInt >= DEVICE_OWNER_SDK

    private fun supportsUnattended(capabilities: InstallCapabilities) =
        capabilities.sdkInt >= UNATTENDED_SDK

    companion object {
        const val UNATTENDED_SDK = 31
        const val DEVICE_OWNER_SDK = 23
    }
}
