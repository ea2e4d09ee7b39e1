/*
 * Pure decision functions with no Android calls. isDuplicate() throttles ticks that arrive too
 * soon after the last fire, and decide() maps the gathered inputs to one AutoLaunchDecision in a
 * fixed order.
 */
package com.solsabex.android

import com.solsabex.android.model.AutoLaunchDecision
import com.solsabex.android.model.AutoLaunchTrigger

/**
 * The pure decision logic of the auto-launch trigger chain: what a wake is allowed to do. Side
 * effects stay in [AutoLaunchCheck]. A foreground app is never relaunched.
 */
object AutoLaunchGate {

    /** Minimum distance between two non-alarm ticks. */
    const val WAKE_SETTLE_MS: Long = 10_000L

    /**
     * Times are elapsed-realtime millis. Example: interval 600_000 and last fire 1_000_000; an
     * alarm at 1_200_000 gives elapsed 200_000, below the 300_000 window, so it is a duplicate,
     * while at 1_300_000 it runs.
     */
    fun isDuplicate(
        trigger: AutoLaunchTrigger,
        now: Long,
        lastFiredAt: Long,
        intervalMs: Long,
    ): Boolean {
        if (lastFiredAt == 0L) return false // never fired: the first tick always runs
        val elapsed = now - lastFiredAt
        val window = if (trigger == AutoLaunchTrigger.ALARM) intervalMs / 2 else WAKE_SETTLE_MS
        // A negative elapsed, where the stored stamp lies ahead of now, is not a duplicate, so the
        // tick runs.
        return elapsed in 0 until window
    }

    /**
     * The first matching branch wins. A foreground app beats a pause, a pause beats the unsure and
     * runtime checks, and overlay permission matters only when nothing else stops the launch.
     */
    fun decide(
        trigger: AutoLaunchTrigger,
        foreground: Boolean?,
        paused: Boolean,
        runtimeTicking: Boolean,
        overlayAllowed: Boolean,
    ): AutoLaunchDecision = when {
        foreground == true -> AutoLaunchDecision.FOREGROUND
        paused -> AutoLaunchDecision.PAUSED
        // A screen-on tick with an unknown foreground state launches nothing
        trigger == AutoLaunchTrigger.SCREEN_ON &&
            foreground == null -> AutoLaunchDecision.UNSURE
        // An alarm tick whose runtime is proven alive launches nothing
        trigger == AutoLaunchTrigger.ALARM && runtimeTicking -> AutoLaunchDecision.RUNTIME_ALIVE
        !overlayAllowed -> AutoLaunchDecision.BLOCKED_OVERLAY
        else -> AutoLaunchDecision.LAUNCH
    }
}
