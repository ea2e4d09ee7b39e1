/*
 * Checks a downloaded archive against the installed app and the chosen release before installing
 * it. It returns the first check that fails as a FailureReason, or null when all checks pass. The
 * checks run in a fixed order, so an archive that fails several of them reports only the earliest.
 */
package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstalledApp
import com.solsabex.android.updater.domain.model.PackageArchive
import com.solsabex.android.updater.domain.model.Release

class ArchivePolicy {

    fun verify(installed: InstalledApp, release: Release, archive: PackageArchive?): FailureReason? {
        if (archive == null) return FailureReason.NOT_AN_APK
        if (archive.packageName != installed.packageName) return FailureReason.WRONG_PACKAGE
        if (archive.versionCode != release.version.code) return FailureReason.VERSION_MISMATCH
        // Matching the release is not enough: an archive whose version code is not above the
        // installed one is refused too, e.g. installed 42 and archive 42.
        if (archive.versionCode <= installed.version.code) return FailureReason.VERSION_MISMATCH
        if (signedByAnother(installed, archive)) return FailureReason.SIGNATURE_MISMATCH
        return null
    }

    // Only judged when the installed app reports signers; an archive without signers never
    // matches them, and any shared signer counts as a match.
    private fun signedByAnother(installed: InstalledApp, archive: PackageArchive): Boolean {
        if (installed.signers.isEmpty()) return false
        if (archive.signers.isEmpty()) return true
        return archive.signers.none { it in installed.signers }
    }
}
