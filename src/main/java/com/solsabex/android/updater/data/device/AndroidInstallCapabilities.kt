/*
 * Builds a fresh InstallCapabilities from live system queries on every read, with nothing cached.
 * Each probe wraps its system call in runCatching and treats a failure as the negative answer, so
 * these calls never make read throw.
 */
package com.solsabex.android.updater.data.device

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.solsabex.android.updater.domain.model.InstallCapabilities
import com.solsabex.android.updater.domain.model.InstallPermission
import com.solsabex.android.updater.domain.port.InstallCapabilitiesSource

/** Reads the device's capabilities and permissions with Settings and PackageManager. */
internal class AndroidInstallCapabilities(
    private val context: Context,
) : InstallCapabilitiesSource {
    override fun read(): InstallCapabilities =
        InstallCapabilities(
            sdkInt = Build.VERSION.SDK_INT,
            deviceOwner = deviceOwner(),
            installPermission = installPermission(),
            canRelaunch = canRelaunch(),
        )

    /**
     * Below API 29 this is always true; from 29 on it needs the overlay permission or this app
     * being the default home app. For example, on API 30 with no overlay rights and another
     * launcher as home, it yields false.
     */
    private fun canRelaunch(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || drawsOverlays() || isHomeApp()

    private fun drawsOverlays(): Boolean =
        runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false)

    private fun isHomeApp(): Boolean =
        runCatching {
            val resolver = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val matched =
                context.packageManager
                    .resolveActivity(resolver, PackageManager.MATCH_DEFAULT_ONLY)
                    ?.activityInfo
                    ?.packageName
            // A null match, as when no home activity resolves, compares unequal and gives false.
            matched == context.packageName
        }.getOrDefault(false)

    private fun deviceOwner(): Boolean =
        runCatching {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            policy?.isDeviceOwnerApp(context.packageName) == true
        }.getOrDefault(false)

    /**
     * From API 26 the answer comes from canRequestPackageInstalls, and an exception counts as
     * DENIED. Earlier levels get NOT_APPLICABLE.
     */
    private fun installPermission(): InstallPermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val allowed =
                runCatching {
                    context.packageManager.canRequestPackageInstalls()
                }.getOrDefault(false)
            if (allowed) InstallPermission.GRANTED else InstallPermission.DENIED
        } else {
            InstallPermission.NOT_APPLICABLE
        }
}
