/*
 * Reports and stores the state of the app's home-button accessibility service,
 * FwHomeButtonService. isIncluded checks once whether the service is declared in the package and
 * caches the result, and the other checks give false or an empty list when it is not. observe
 * compares the live enabled state with the last stored one and records last-enabled, ever-enabled
 * and opt-out flags in a private preferences file.
 */
package com.solsabex.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings

object HomeButtonSupport {
    private const val FILE = "fw_home_button"
    private const val OPTED_OUT = "opted_out"
    private const val LAST_ENABLED = "last_enabled"
    private const val EVER_ENABLED = "ever_enabled"

    /**
     * Null until the first isIncluded call; a failed lookup is cached as false for the life of the
     * process.
     */
    @Volatile private var included: Boolean? = null

    fun isSupported(context: Context): Boolean =
        runCatching {
            val resolved = context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo
            HomeButtonPolicy.supports(resolved?.packageName, resolved?.name)
        }.getOrDefault(false)

    fun isIncluded(context: Context): Boolean {
        included?.let { return it }
        val linked = runCatching {
            context.packageManager.getServiceInfo(
                ComponentName(context, FwHomeButtonService::class.java),
                0
            )
            true
        }.getOrDefault(false)
        included = linked
        return linked
    }

    fun isEnabled(context: Context): Boolean {
        if (!isIncluded(context)) return false
        return runCatching {
            val service = ComponentName(context, FwHomeButtonService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            // The setting is a colon-separated list of flattened component names, so
            // "a/.X:pkg/.FwHomeButtonService" matches on its second entry; a null setting gives
            // false.
            enabled?.split(':')
                ?.any { ComponentName.unflattenFromString(it) == service } == true
        }.getOrDefault(false)
    }

    fun isOptedOut(context: Context): Boolean = prefs(context).getBoolean(OPTED_OUT, false)

    fun wasEnabled(context: Context): Boolean = prefs(context).getBoolean(EVER_ENABLED, false)

    fun observe(context: Context) {
        if (!isIncluded(context)) return

        val prefs = prefs(context)
        val enabled = isEnabled(context)
        val previous = prefs.getBoolean(LAST_ENABLED, false)
        // Skips writing when nothing changed, except when enabled but never recorded:
        // enabled=true, previous=true, wasEnabled=false falls through so EVER_ENABLED gets set.
        if (enabled == previous && (!enabled || wasEnabled(context))) return

        prefs.edit().apply {
            putBoolean(LAST_ENABLED, enabled)
            if (enabled) putBoolean(EVER_ENABLED, true)
            if (HomeButtonPolicy.isNewGrant(previous, enabled)) putBoolean(OPTED_OUT, false)
        }.commit()
    }

    fun connected(context: Context) {
        observe(context)
    }

    fun setupRequested(context: Context) {
        prefs(context).edit().putBoolean(OPTED_OUT, false).commit()
    }

    /**
     * Returns whether the synchronous commit succeeded.
     */
    fun optOut(context: Context): Boolean = prefs(context).edit().putBoolean(OPTED_OUT, true).commit()

    fun settingsIntents(context: Context): List<Intent> {
        if (!isIncluded(context)) return emptyList()
        val details = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").putExtra(
            Intent.EXTRA_COMPONENT_NAME,
            ComponentName(context, FwHomeButtonService::class.java).flattenToString()
        )
        // Keep only intents that resolve to a real activity, not a CTS placeholder handler.
        return listOf(details, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)).filter { intent ->
            runCatching {
                // A lookup that throws or finds no handler drops the intent, so the list may be
                // empty.
                intent.resolveActivity(context.packageManager)
                    ?.className
                    ?.endsWith(".CTSDummyIntentHandler") == false
            }.getOrDefault(false)
        }
    }

    /**
     * The application context keeps the preferences from holding an activity.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
