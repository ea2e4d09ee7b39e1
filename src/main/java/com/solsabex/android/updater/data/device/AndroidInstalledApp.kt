/*
 * Describes this running app as an InstalledApp. PackageInfoReader supplies the installed
 * PackageInfo, its version code and its signer digests, while installer asks PackageManager which
 * package installed it.
 */
package com.solsabex.android.updater.data.device

import android.content.Context
import android.os.Build
import com.solsabex.android.updater.data.archive.PackageInfoReader
import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.InstalledApp
import com.solsabex.android.updater.domain.port.InstalledAppSource

/** Reads this app's own installed identity from PackageManager. */
internal class AndroidInstalledApp(
    private val context: Context,
    private val packages: PackageInfoReader,
) : InstalledAppSource {
    override fun read(): InstalledApp {
        // This lookup is not wrapped, so a PackageManager failure here propagates out of read.
        val info = packages.installed(context.packageName)
        return InstalledApp(
            packageName = context.packageName,
            version =
                AppVersion(
                    name = info.versionName.orEmpty(),
                    code = packages.versionCode(info),
                ),
            signers = packages.signers(info),
            installerPackage = installer(),
        )
    }

    /**
     * API 30+ reads the install source info and older levels use the deprecated installer name.
     * Any exception, or no recorded installer, yields null.
     */
    private fun installer(): String? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager
                    .getInstallSourceInfo(context.packageName)
                    .installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
}
