/*
 * Wraps PackageManager lookups so that every read requests SigningCertificates.FLAGS. On API 33+
 * it uses the PackageInfoFlags overload and below that the int overload. Version codes and signer
 * digests are then taken from the returned PackageInfo, so signers only has data when that info
 * was fetched through this class.
 */
package com.solsabex.android.updater.data.archive

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.solsabex.android.updater.domain.model.Sha256

/** Reads installed and archive packages together with their signing information. */
internal class PackageInfoReader(
    private val packageManager: PackageManager,
    private val certificates: SigningCertificates,
) {
    /**
     * Unlike archive, failures here are not caught, so a package that is not installed throws to
     * the caller.
     */
    fun installed(packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(SigningCertificates.FLAGS.toLong()),
            )
        } else {
            packageManager.getPackageInfo(packageName, SigningCertificates.FLAGS)
        }

    /**
     * Any exception becomes null, and getPackageArchiveInfo can also return null itself for a file
     * it cannot parse.
     */
    fun archive(path: String): PackageInfo? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageArchiveInfo(
                    path,
                    PackageManager.PackageInfoFlags.of(SigningCertificates.FLAGS.toLong()),
                )
            } else {
                packageManager.getPackageArchiveInfo(path, SigningCertificates.FLAGS)
            }
        }.getOrNull()

    /**
     * API 28+ returns the full long code, including its major bits; older levels widen the int
     * code.
     */
    fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    fun signers(info: PackageInfo): Set<Sha256> = certificates.of(info)
}
