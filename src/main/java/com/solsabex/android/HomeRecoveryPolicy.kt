/*
 * Holds the Home recovery state as an immutable value whose methods each return a new state.
 * settingsBoot names the boot in which a settings trip was opened, and settingsDeparted tells
 * whether the app was paused since then.
 */
package com.solsabex.android

/**
 * The Home recovery state as pure transitions: previously-home tracking, pending
 * settings trips and suspension decisions. [HomeLauncher] persists the state before
 * opening settings and rolls it back when opening fails.
 */
data class HomeRecoveryPolicy(
    val previouslyHome: Boolean = false,
    val settingsBoot: String? = null,
    val settingsDeparted: Boolean = false
) {
    /**
     * previouslyHome only ever latches to true here; false or null leaves it as it is.
     */
    fun observed(isDefault: Boolean?): HomeRecoveryPolicy =
        if (isDefault == true) copy(previouslyHome = true) else this

    fun opening(boot: String): HomeRecoveryPolicy =
        copy(settingsBoot = boot, settingsDeparted = false)

    /**
     * A trip from an earlier boot is not marked; returned clears it later instead.
     */
    fun departed(boot: String): HomeRecoveryPolicy =
        if (settingsBoot == boot) copy(settingsDeparted = true) else this

    /**
     * Example: a trip opened in boot A, then a pause and a resume in A: departed sets
     * settingsDeparted, so returned clears the trip.
     */
    fun returned(
        boot: String,
        isDefault: Boolean?,
        openedInThisProcess: Boolean = true
    ): HomeRecoveryPolicy {
        val observed = observed(isDefault)

        // The settings trip stays pending only if it was opened by this process in this
        // boot and not yet left; otherwise it is cleared.
        return if (settingsBoot == boot && !settingsDeparted && openedInThisProcess) {
            observed
        } else {
            observed.copy(settingsBoot = null, settingsDeparted = false)
        }
    }

    fun launchFailed(isDefault: Boolean?): HomeRecoveryPolicy =
        observed(isDefault).copy(settingsBoot = null, settingsDeparted = false)

    /** The activity result only records the current default; it does not end the trip. */
    fun activityResult(isDefault: Boolean?): HomeRecoveryPolicy = observed(isDefault)

    /** Suspends while a settings trip is pending in this boot, or when this app was home
     * before and no longer is. */
    fun suspends(boot: String, isDefault: Boolean?): Boolean =
        settingsBoot == boot || (previouslyHome && isDefault != true)
}
