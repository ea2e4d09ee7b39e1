/*
 * automatic is true for DEVICE_OWNER and UNATTENDED, and false only for CONFIRMATION.
 */
package com.solsabex.android.updater.domain.model

/** How the app install is carried out on this device. */
enum class InstallMode(val automatic: Boolean) {
    DEVICE_OWNER(automatic = true),
    UNATTENDED(automatic = true),
    CONFIRMATION(automatic = false),
}
