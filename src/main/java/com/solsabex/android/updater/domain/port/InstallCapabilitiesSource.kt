/*
 * Port reading InstallCapabilities, which InstallUpdate.mode hands to InstallModePolicy to pick a
 * mode.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.InstallCapabilities

interface InstallCapabilitiesSource {
    fun read(): InstallCapabilities
}
