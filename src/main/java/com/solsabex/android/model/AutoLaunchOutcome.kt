/*
 * Gives each auto-launch outcome a fixed string used when it is serialized.
 */
package com.solsabex.android.model

/**
 * Outcome of an automatic launch; [wire] is its serialized value.
 */
enum class AutoLaunchOutcome(val wire: String) {
    /**
     * Each wire string is the constant name in lower camelCase, for example LAUNCHED_ON_WAKE
     * becomes launchedOnWake.
     */
    LAUNCHED("launched"),
    LAUNCHED_ON_WAKE("launchedOnWake"),
    PAUSED("paused"),
    BLOCKED_OVERLAY("blockedOverlay"),
    FOREGROUND("foreground"),
    RUNTIME_ALIVE("runtimeAlive"),
    FAILED("failed"),
    UI_STALLED("uiStalled"),
    LIFECYCLE_UNKNOWN("lifecycleUnknown"),
    EXIT_LOW_MEMORY("exitLowMemory"),
    EXIT_CRASH("exitCrash"),
    EXIT_ANR("exitAnr"),
    EXIT_STOPPED("exitStopped"),
}
