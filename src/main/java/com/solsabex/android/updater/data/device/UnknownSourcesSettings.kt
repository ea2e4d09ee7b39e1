/*
 * Points the user at the per-app unknown-sources screen: available checks that some activity
 * resolves the intent, and open launches it. Both return false below API 26, where that settings
 * action does not exist.
 */
package com.solsabex.android.updater.data.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.solsabex.android.updater.domain.port.InstallPermissionSettings

/** Opens the system's external app-installation screen for this package. */
internal class UnknownSourcesSettings(
    private val context: Context,
) : InstallPermissionSettings {
    override fun available(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            runCatching { intent().resolveActivity(context.packageManager) != null }.getOrDefault(false)

    override fun open(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            false
        } else {
            runCatching {
                context.startActivity(intent())
                true
            }.getOrDefault(false)
        }

    /**
     * The package: URI targets this app's own entry, and NEW_TASK lets the start come from a
     * non-Activity context.
     */
    private fun intent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
