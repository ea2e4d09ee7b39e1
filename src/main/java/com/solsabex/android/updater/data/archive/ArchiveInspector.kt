/*
 * Turns a downloaded package file into a PackageArchive. It asks PackageInfoReader for the
 * archive's info, then for its version code and SHA-256 signer digests.
 */
package com.solsabex.android.updater.data.archive

import com.solsabex.android.updater.domain.model.PackageArchive
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.port.PackageInspector

/** Reads a downloaded archive's own identity and signers with [PackageInfoReader]'s calls. */
internal class ArchiveInspector(
    private val packages: PackageInfoReader,
) : PackageInspector {
    override fun inspect(file: PackageFile): PackageArchive? {
        // An archive that cannot be read or parsed comes back as null, so inspect returns null
        // rather than a partial archive.
        val info = packages.archive(file.path) ?: return null
        return PackageArchive(
            packageName = info.packageName,
            versionCode = packages.versionCode(info),
            signers = packages.signers(info),
        )
    }
}
