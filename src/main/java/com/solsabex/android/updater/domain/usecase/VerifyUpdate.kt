/*
 * Checks a downloaded file against its release in a fixed order: size, then SHA-256, then the
 * archive policy, which sees the installed app, the release and the inspected package. A null
 * reason yields a VerifiedPackage. Any other reason purges the download, may record the release as
 * rejected, and throws.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.VerifiedPackage
import com.solsabex.android.updater.domain.policy.ArchivePolicy
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.IntegrityVerifier
import com.solsabex.android.updater.domain.port.PackageDownloader
import com.solsabex.android.updater.domain.port.PackageInspector
import com.solsabex.android.updater.domain.port.RejectedReleaseStore

/**
 * Proves a downloaded package is the one this updater is willing to install.
 *
 * Size and digest are checked before anything is parsed, so a corrupt or interrupted
 * download never reaches the package parser.
 */
class VerifyUpdate(
    private val verifier: IntegrityVerifier,
    private val inspector: PackageInspector,
    private val installedApp: InstalledAppSource,
    private val rejected: RejectedReleaseStore,
    private val downloader: PackageDownloader,
    private val policy: ArchivePolicy,
) {

    operator fun invoke(release: Release, file: PackageFile): VerifiedPackage {
        // The `when` stops at the first failing check. A size mismatch, for example, returns
        // SIZE_MISMATCH without hashing or inspecting the file.
        val reason: FailureReason? = when {
            file.bytes != release.bytes -> FailureReason.SIZE_MISMATCH
            verifier.sha256(file) != release.sha256 -> FailureReason.CHECKSUM_MISMATCH
            else -> policy.verify(installedApp.read(), release, inspector.inspect(file))
        }

        if (reason == null) return VerifiedPackage(release, file)

        // A package that failed verification is discarded; reasons that condemn the release
        // itself are remembered so it is not fetched again.
        downloader.purge(keep = null)
        // Only reasons flagged rejectsRelease are stored, keyed by the release's expected SHA-256.
        // Other reasons are not recorded here.
        if (reason.rejectsRelease) {
            rejected.reject(release.sha256, reason)
        }
        // The purge and the rejection record both happen before this throw, so the caller sees the
        // failure only after cleanup.
        throw UpdateException(UpdateStage.VERIFY, reason, detail = release.version.toString())
    }
}
