/*
 * Decides whether the updater runs at all for the installed app, returning a DisabledReason or
 * null when it is enabled.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.DisabledReason
import com.solsabex.android.updater.domain.model.InstalledApp
import com.solsabex.android.updater.domain.model.UpdaterConfig

class EligibilityPolicy(private val config: UpdaterConfig) {

    fun check(installed: InstalledApp): DisabledReason? {
        if (config.feedUrl.isNullOrBlank()) return DisabledReason.NOT_CONFIGURED
        // An app whose installer package is in STORE_INSTALLERS is disabled. The feed check runs
        // first, so NOT_CONFIGURED wins when both apply.
        if (installed.installerPackage in STORE_INSTALLERS) return DisabledReason.STORE_INSTALL
        return null
    }

    companion object {
        val STORE_INSTALLERS = setOf(
            "com.android.vending",
            "com.amazon.venezia",
        )
    }
}
