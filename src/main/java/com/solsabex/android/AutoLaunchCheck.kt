/*
 * Runs one auto-launch tick for any trigger. It reads the persisted job and stops early when the
 * job is disabled, recovery is suspended or the tick is a duplicate. Otherwise it gathers
 * foreground, pause, runtime-liveness and overlay inputs and hands them to AutoLaunchGate.decide.
 * A LAUNCH decision starts MainActivity in a fresh task, and most other outcomes are written to
 * AutoLaunchStore's history. Alarm ticks re-arm the alarm and stamp lastFiredAt before deciding,
 * while screen-on ticks stamp it only after a launch.
 */
package com.solsabex.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.startup.AppInitializer
import com.solsabex.android.init.AutoLaunchInitializer
import com.solsabex.android.model.AutoLaunchDecision
import com.solsabex.android.model.AutoLaunchOutcome
import com.solsabex.android.model.AutoLaunchTrigger

/**
 * The one auto-launch entry point: every trigger runs the same relaunch check. The gates live in
 * [AutoLaunchGate]; this object is the Android glue: it reads the persisted job and pause marker,
 * asks the foreground tracker, starts [MainActivity], and records why a tick ended
 * ([AutoLaunchStore]).
 */
object AutoLaunchCheck {

    /**
     * Sent as the KEY_RESTART_TYPE extra on launches started from here.
     */
    private const val BACKGROUND_LAUNCH = 2

    /**
     * Runs one tick. Returns true when this tick started the app.
     */
    fun run(context: Context, trigger: AutoLaunchTrigger): Boolean {
        val application = context.applicationContext
        val state = AutoLaunchStore.read(application)
        // A disabled job also clears its alarms, so a leftover alarm stops after this fire.
        if (!state.configured || !state.enabled) {
            AutoLaunchAlarm.cancel(application)
            return false
        }
        // An alarm fire re-arms the alarm chain
        if (trigger == AutoLaunchTrigger.ALARM) AutoLaunchAlarm.schedule(application, state.intervalMs)
        // A recovery suspension overrides the schedule: no launch
        if (HomeLauncher.recoverySuspended(application)) return false
        // Wall-clock time only timestamps history records; the gates below all use elapsed
        // realtime.
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        // Duplicate ticks return before anything is recorded, so they leave no history entry.
        if (AutoLaunchGate.isDuplicate(trigger, elapsed, state.lastFiredAt, state.intervalMs)) return false
        // Stamped before deciding, so an alarm tick counts as fired even when the gates then
        // launch nothing; the next alarm tick is throttled for half an interval.
        if (trigger == AutoLaunchTrigger.ALARM) AutoLaunchStore.markFired(application, elapsed)
        // Creates the initializer if this tick runs in a cold process; once App Startup has run
        // it, the same instance is returned.
        val foreground = AppInitializer.getInstance(application)
            .initializeComponent(AutoLaunchInitializer::class.java).foreground
        // An unattached tracker turns the foreground input into null, the unknown case the gate
        // handles separately.
        val trackerAttached = foreground.isAttached()
        if (!trackerAttached && trigger == AutoLaunchTrigger.ALARM) {
            // The foreground state is unknown on this alarm tick; keep that visible in the history
            AutoLaunchStore.record(application, now, AutoLaunchOutcome.LIFECYCLE_UNKNOWN)
        }
        val decision = AutoLaunchGate.decide(
            trigger = trigger,
            foreground = if (trackerAttached) foreground.isForeground() else null,
            paused = AutoLaunchPause.isActive(elapsed, state.pausedUntil),
            runtimeTicking = AutoLaunchAlarm.runtimeIsTicking(
                application,
                RuntimeHeartbeat.liveWindow(state.intervalMs, trackerAttached),
            ),
            overlayAllowed = canDrawOverlaysSafely(application),
        )
        return when (decision) {
            AutoLaunchDecision.FOREGROUND -> record(application, now, AutoLaunchOutcome.FOREGROUND)
            AutoLaunchDecision.PAUSED -> record(application, now, AutoLaunchOutcome.PAUSED)
            // UNSURE comes only from screen-on ticks, and for those nothing at all is recorded.
            AutoLaunchDecision.UNSURE -> false
            AutoLaunchDecision.RUNTIME_ALIVE -> record(application, now, AutoLaunchOutcome.RUNTIME_ALIVE)
            AutoLaunchDecision.BLOCKED_OVERLAY -> record(application, now, AutoLaunchOutcome.BLOCKED_OVERLAY)
            AutoLaunchDecision.LAUNCH -> launch(application, now, elapsed, trigger)
        }
    }

    /** Records why the tick ended without a launch. */
    private fun record(application: Context, now: Long, outcome: AutoLaunchOutcome): Boolean {
        AutoLaunchStore.record(application, now, outcome)
        return false
    }

    private fun launch(
        application: Context,
        now: Long,
        elapsed: Long,
        trigger: AutoLaunchTrigger,
    ): Boolean = try {
        application.startActivity(
            Intent().apply {
                component = ComponentName(application, MainActivity::class.java)
                putExtra(DeviceModule.KEY_RESTART_TYPE, BACKGROUND_LAUNCH)
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
                // drops any existing task so the app starts fresh.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            },
        )
        // A screen-on tick that launched nothing leaves lastFiredAt alone, so it does not hold
        // back the next screen-on tick by WAKE_SETTLE_MS.
        if (trigger == AutoLaunchTrigger.SCREEN_ON) AutoLaunchStore.markFired(application, elapsed)
        AutoLaunchStore.record(
            application,
            now,
            if (trigger == AutoLaunchTrigger.SCREEN_ON) {
                AutoLaunchOutcome.LAUNCHED_ON_WAKE
            } else {
                AutoLaunchOutcome.LAUNCHED
            },
        )
        true
    } catch (e: Exception) {
        // Any exception from starting the activity is recorded as FAILED and reported as no
        // launch.
        AutoLaunchStore.record(application, now, AutoLaunchOutcome.FAILED)
        false
    }

    private fun canDrawOverlaysSafely(context: Context): Boolean =
        Settings.canDrawOverlays(context)
}
