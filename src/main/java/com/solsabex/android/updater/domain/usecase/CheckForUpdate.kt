/*
 * Decides whether the feed offers a release that should install on this device. FloorPolicy first
 * splits the offers, using the SDK level, into an installable release and a blocked one. The
 * blocked release survives only as a requirement to report. The installable release, if any, is
 * then judged by ReleasePolicy together with whether its hash was rejected before. Only the
 * UpToDate results carry the Android requirement.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.AndroidRequirement
import com.solsabex.android.updater.domain.model.CheckResult
import com.solsabex.android.updater.domain.model.ReleaseDecision
import com.solsabex.android.updater.domain.policy.FloorPolicy
import com.solsabex.android.updater.domain.policy.ReleasePolicy
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.DeviceSdk
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.RejectedReleaseStore
import com.solsabex.android.updater.domain.port.ReleaseFeed

/**
 * Reports whether anything would install. A newer release blocked by the
 * device's Android version is reported as an [AndroidRequirement].
 */
class CheckForUpdate(
    private val feed: ReleaseFeed,
    private val installedApp: InstalledAppSource,
    private val rejected: RejectedReleaseStore,
    private val clock: Clock,
    private val policy: ReleasePolicy,
    private val floors: FloorPolicy,
    private val sdk: DeviceSdk,
) {
    suspend operator fun invoke(): CheckResult {
        val choice = floors.choose(feed.offers(), sdk.level())
        val now = clock.now()
        val installed = installedApp.read()
        // A blocked release that is not newer than the installed app is dropped, so no requirement
        // is shown for it.
        val waiting = choice.blocked
            ?.takeIf { it.version.isNewerThan(installed.version) }
            ?.let { AndroidRequirement(it.version, it.minSdk) }
        val release =
            choice.installable ?: return CheckResult.UpToDate(now, waiting)
        // The hash decides rejection, so a rebuilt package with a different hash is not treated as
        // rejected.
        val rejectedReason = rejected.reasonFor(release.sha256)
        return when (policy.evaluate(installed, release, rejectedReason != null)) {
            ReleaseDecision.UP_TO_DATE -> CheckResult.UpToDate(now, waiting)
            ReleaseDecision.AVAILABLE -> CheckResult.Available(release)
            // checkNotNull throws IllegalStateException if the policy answers REJECTED while no
            // reason is stored.
            ReleaseDecision.REJECTED ->
                CheckResult.Rejected(release, checkNotNull(rejectedReason))
        }
    }
}
