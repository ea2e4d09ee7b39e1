/*
 * Starts this app's own launch activity, trying the leanback intent before the regular one, and
 * returns whether the start call went through.
 */
package com.solsabex.android.updater.data.device

import android.content.Context
import android.content.Intent
import com.solsabex.android.updater.domain.port.AppRelauncher

/** Brings this app to the front through its leanback launch intent, or its regular one. */
internal class LaunchIntentRelauncher(
    private val context: Context,
) : AppRelauncher {
    override fun relaunch(): Boolean {
        val pm = context.packageManager
        val intent =
            pm.getLeanbackLaunchIntentForPackage(context.packageName)
                ?: pm.getLaunchIntentForPackage(context.packageName)
                ?: return false
        return runCatching {
            // NEW_TASK is added because the start comes from a Context rather than an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
    }
}
