/*
 * Decides whether this app is the default home app, opens the role request or home settings
 * screens, and keeps a small HomeRecoveryPolicy in shared preferences that records past home
 * status and a pending settings trip tagged with the current BootSession value. The synchronized
 * entry points read that policy and, where they change state, apply one of its pure transitions
 * and write the result back under the object lock. onPaused, onResumed and onActivityResult move
 * the trip forward, and recoverySuspended and homeButtonSuspended answer from the policy together
 * with HomeButtonSupport.
 */
package com.solsabex.android

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Requests the Home role and opens the related system settings. The Default Home grant
 * and the Home Button are tracked as two separate capabilities. Whether this app is the
 * default home is read from the system's own resolver.
 */
object HomeLauncher {
    /**
     * Request code passed to startActivityForResult in open; onActivityResult acts only on results
     * carrying this code.
     */
    const val REQUEST_HOME = 7013
    private const val FILE = "fw_home_launcher"
    private const val KEY_PREVIOUSLY_HOME = "previously_home"
    private const val KEY_SETTINGS_BOOT = "settings_boot"
    private const val KEY_SETTINGS_DEPARTED = "settings_departed"

    /**
     * Held only in memory, so it is false again after the process restarts; onResumed passes it to
     * returned, which then clears a trip opened by an earlier process.
     */
    private var settingsOpenedHere = false

    /**
     * Snapshot built by status; canRequest is false when blockedBySystem holds, even if a request
     * intent resolves.
     */
    data class Status(
        val isDefault: Boolean,
        val canRequest: Boolean,
        val canOpenSettings: Boolean,
        val blockedBySystem: Boolean,
        val homeButtonEnabled: Boolean = false,
        val homeButtonActive: Boolean = false,
        val canOpenHomeButtonSettings: Boolean = false,
        /** Whether the device supports the Home Button. See [HomeButtonSupport]. */
        val homeButtonSupported: Boolean = false,
        /** Whether this build includes the Home Button. */
        val homeButtonIncluded: Boolean = false,
    )

    @Synchronized
    fun status(context: Context): Status? {
        /**
         * An unknown default state yields no Status at all; a known one is recorded first, so
         * previouslyHome latches to true before anything else is read.
         */
        val isDefault = isDefault(context) ?: return null
        update(context) { it.observed(isDefault) }
        val blocked = blockedBySystem(context)
        HomeButtonSupport.observe(context)
        return Status(
            isDefault,
            !blocked && requestIntents(context).isNotEmpty(),
            settingsIntents(context).isNotEmpty(),
            blocked,
            HomeButtonSupport.isEnabled(context),
            FwHomeButtonService.isActive(context),
            HomeButtonSupport.settingsIntents(context).isNotEmpty(),
            HomeButtonSupport.isSupported(context),
            HomeButtonSupport.isIncluded(context)
        )
    }

    @Synchronized
    fun request(activity: Activity): Boolean {
        // When another package's home entry outranks ours, no request is attempted and nothing is
        // persisted.
        if (blockedBySystem(activity)) return false
        return open(activity, requestIntents(activity))
    }

    @Synchronized
    fun openSettings(activity: Activity): Boolean = open(activity, settingsIntents(activity))

    /** Open the settings for the separate Home Button grant. */
    @Synchronized
    fun openHomeButtonSettings(activity: Activity): Boolean {
        val opened = open(activity, HomeButtonSupport.settingsIntents(activity))
        // setupRequested is recorded only after an intent actually started.
        if (opened) HomeButtonSupport.setupRequested(activity)
        return opened
    }

    @Synchronized
    fun onPaused(context: Context) {
        // Marks the pending trip as left only when it was opened in the current boot; otherwise
        // the policy is unchanged and nothing is written.
        update(context) { it.departed(BootSession.current(context)) }
    }

    @Synchronized
    fun onResumed(context: Context) {
        val policy = update(context) {
            it.returned(BootSession.current(context), isDefault(context), settingsOpenedHere)
        }
        // A null settingsBoot means returned cleared the trip, so the in-memory flag is reset to
        // match; a trip that is still pending keeps it true.
        if (policy.settingsBoot == null) settingsOpenedHere = false
        FwHomeButtonService.playerResumed()
    }

    @Synchronized
    fun onActivityResult(context: Context, requestCode: Int) {
        // The result updates only previouslyHome and leaves the trip pending.
        if (requestCode == REQUEST_HOME) update(context) { it.activityResult(isDefault(context)) }
    }

    @Synchronized
    fun recoverySuspended(context: Context): Boolean {
        val isDefault = isDefault(context)
        val policy = update(context) { it.observed(isDefault) }
        HomeButtonSupport.observe(context)
        // The checks run in this order, so a trip pending in this boot suspends even when this app
        // is already default. Example: previouslyHome true, no pending trip, isDefault null, Home
        // Button not enabled, not opted out, never enabled before: the final suspends call returns
        // true because null is not true.
        if (policy.settingsBoot == BootSession.current(context)) return true
        if (isDefault == true) return false
        // The Home Button is a separate opt-in capability, not Default Home.
        if (HomeButtonSupport.isEnabled(context) && !HomeButtonSupport.isOptedOut(context)) return false

        // The user opted out: stay suspended.
        if (HomeButtonSupport.isOptedOut(context)) return true

        // Included, and the Home Button was enabled before: stay suspended.
        if (HomeButtonSupport.isIncluded(context) && HomeButtonSupport.wasEnabled(context)) {
            return true
        }
        return policy.suspends(BootSession.current(context), isDefault)
    }

    /**
     * Whether the Home Button is suspended: a settings trip is pending in this boot, or
     * the user opted out. Reads state only, without writing it.
     */
    @Synchronized
    fun homeButtonSuspended(context: Context): Boolean =
        read(context).settingsBoot == BootSession.current(context) ||
            HomeButtonSupport.isOptedOut(context)

    /**
     * Not synchronized and writes nothing. Returns null on an exception or when the resolved entry
     * has no activity info or package name, and true only when the resolved package equals this
     * app's package.
     */
    fun isDefault(context: Context): Boolean? = try {
        val result = context.packageManager.resolveActivity(
            homeIntent(), PackageManager.MATCH_DEFAULT_ONLY
        )
        if (result == null) {
            // Nothing resolved: unknown rather than "not default".
            null
        } else {
            result.activityInfo?.packageName?.let { it == context.packageName }
        }
    } catch (_: Exception) { null }

    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    // True when the resolved home activity belongs to another package and has a higher
    // priority than every home entry of this package.
    private fun blockedBySystem(context: Context): Boolean {
        // Example: a resolved entry of another package at priority 10, with this package's home
        // entries at 0 and 5, gives a winner of 5 and so blocked; with no home entries in this
        // package, winner is null and the result is false.
        val pm = context.packageManager
        val resolved = pm.resolveActivity(
            homeIntent(), PackageManager.MATCH_DEFAULT_ONLY
        ) ?: return false
        if (resolved.activityInfo?.packageName == context.packageName) return false
        val priorities = pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo?.packageName == context.packageName }
            .map { it.priority }
        val winner = priorities.maxOrNull()
        return winner != null && resolved.priority > winner
    }

    /**
     * Order matters because open tries the entries in turn: the RoleManager request intent comes
     * first on API 29 and above, then home settings as a fallback. Failures in the role lookup are
     * swallowed so the fallback is still offered.
     */
    private fun requestIntents(context: Context): List<Intent> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val manager = context.getSystemService(RoleManager::class.java)
                if (manager?.isRoleAvailable(RoleManager.ROLE_HOME) == true) {
                    manager.createRequestRoleIntent(RoleManager.ROLE_HOME).let {
                        resolvable(context, it)?.let(::add)
                    }
                }
            } catch (_: Exception) { }
        }
        resolvable(context, Intent(Settings.ACTION_HOME_SETTINGS))?.let(::add)
    }

    /**
     * Home settings is left out when blockedBySystem holds; general settings stays as the last
     * option either way.
     */
    private fun settingsIntents(context: Context): List<Intent> = listOfNotNull(
        if (blockedBySystem(context)) null else resolvable(context, Intent(Settings.ACTION_HOME_SETTINGS)),
        resolvable(context, Intent(Settings.ACTION_SETTINGS))
    )

    /**
     * Keeps the intent only when it resolves to an activity whose class name does not end with
     * that suffix; a null resolution or an exception drops it.
     */
    private fun resolvable(context: Context, intent: Intent): Intent? = intent.takeIf {
        try {
            it.resolveActivity(context.packageManager)?.className?.endsWith(".CTSDummyIntentHandler") == false
        } catch (_: Exception) { false }
    }

    private fun open(activity: Activity, intents: List<Intent>): Boolean {
        if (activity.isFinishing) return false
        for (intent in intents) {
            // The opening state is committed before launching, so it stays recorded even if the
            // process dies during the trip; a failed commit rolls back through launchFailed and
            // gives up without trying the remaining intents.
            updatePersisted(activity) {
                it.observed(isDefault(activity)).opening(BootSession.current(activity))
            } || run {
                update(activity) { it.launchFailed(isDefault(activity)) }
                settingsOpenedHere = false
                return false
            }
            settingsOpenedHere = true
            try {
                activity.startActivityForResult(intent, REQUEST_HOME)
                return true
            } catch (_: Exception) {
                // A launch exception rolls the trip back and moves on to the next intent, which
                // persists the opening state again.
                update(activity) { it.launchFailed(isDefault(activity)) }
                settingsOpenedHere = false
            }
        }
        return false
    }

    private fun read(context: Context): HomeRecoveryPolicy {
        val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return HomeRecoveryPolicy(
            previouslyHome = preferences.getBoolean(KEY_PREVIOUSLY_HOME, false),
            settingsBoot = preferences.getString(KEY_SETTINGS_BOOT, null),
            settingsDeparted = preferences.getBoolean(KEY_SETTINGS_DEPARTED, false)
        )
    }

    /**
     * commit writes synchronously and returns whether it succeeded, which updatePersisted relies
     * on.
     */
    private fun write(context: Context, value: HomeRecoveryPolicy): Boolean = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_PREVIOUSLY_HOME, value.previouslyHome)
        .putString(KEY_SETTINGS_BOOT, value.settingsBoot)
        .putBoolean(KEY_SETTINGS_DEPARTED, value.settingsDeparted)
        .commit()

    private fun update(
        context: Context,
        transform: (HomeRecoveryPolicy) -> HomeRecoveryPolicy
    ): HomeRecoveryPolicy {
        val old = read(context)
        val new = transform(old)
        // Skips the write when the transition changed nothing; the result of the write is ignored
        // here.
        if (new != old) write(context, new)
        return new
    }

    /**
     * Always writes, even an unchanged value, so the returned Boolean reports a real commit.
     */
    private fun updatePersisted(
        context: Context,
        transform: (HomeRecoveryPolicy) -> HomeRecoveryPolicy
    ): Boolean = write(context, transform(read(context)))
}
