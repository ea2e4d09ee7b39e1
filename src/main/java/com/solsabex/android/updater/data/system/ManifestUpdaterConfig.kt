/*
 * Builds an UpdaterConfig from the host app's manifest meta-data. read() fetches the feed URL
 * entry, trims it, and keeps it only if it has a web scheme. A missing entry, a rejected value, or
 * a failed lookup all leave feedUrl null, so callers never see an exception.
 */
package com.solsabex.android.updater.data.system

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.solsabex.android.updater.domain.model.UpdaterConfig

/** Reads optional feed configuration from a host application's Android manifest. */
class ManifestUpdaterConfig(private val context: Context) {
    fun read(): UpdaterConfig = UpdaterConfig(
        feedUrl = metaData()
            ?.getString(FEED_URL)
            ?.trim()
            ?.takeIf(::isWebAddress)
    )

    /**
     * runCatching turns any package lookup exception into null instead of throwing.
     */
    private fun metaData(): Bundle? = runCatching {
        val packageManager = context.packageManager
        // Android 13 (TIRAMISU) and later take a flags object; older versions use the deprecated
        // int overload.
        val app = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        }
        app.metaData
    }.getOrNull()

    private fun isWebAddress(url: String): Boolean =
        url.startsWith("https://") || url.startsWith("http://")

    companion object {
        /** Manifest meta-data key read for the update feed URL. */
        const val FEED_URL = "com.solsabex.android.updater.FEED_URL"
    }
}
