/*
 * Classifies a release against the installed version as up to date, rejected or available.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.InstalledApp
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.ReleaseDecision

class ReleasePolicy {

    fun evaluate(installed: InstalledApp, release: Release, rejected: Boolean): ReleaseDecision =
        when {
            // The version check comes first, so a rejected release that is not newer reports
            // UP_TO_DATE, not REJECTED.
            !release.version.isNewerThan(installed.version) -> ReleaseDecision.UP_TO_DATE
            rejected -> ReleaseDecision.REJECTED
            else -> ReleaseDecision.AVAILABLE
        }
}
