/*
 * Keeps two alarms in the AlarmManager that broadcast to AlarmReceiver: an inexact repeating RTC
 * alarm and a one-shot catch-up alarm that can fire in idle mode. apply() persists the job and
 * calls restore(), which arms or cancels from the stored state; schedule() and cancel() act
 * directly. It also holds the runtime liveness signal. noteRuntimeTick() writes an
 * elapsed-realtime stamp in memory and in the store, and runtimeIsTicking() hands both stamps to
 * RuntimeHeartbeat.
 */
package com.solsabex.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * The auto-launch alarm: an inexact repeating alarm plus one catch-up alarm that may fire while the
 * device idles. Every fire re-checks the gates (AutoLaunchCheck) and the alarm re-arms itself;
 * restore() refreshes it on every app wakeup.
 */
object AutoLaunchAlarm {

    /**
     * Both PendingIntents wrap the same intent, so only these request codes keep them apart;
     * cancel() must use the same values to reach them.
     */
    private const val REQUEST_REPEATING = 1001

    private const val REQUEST_IDLE = 1002

    /** Process-local elapsed-realtime of the last runtime tick (the secondary liveness signal). */
    @Volatile
    private var runtimeTickAt: Long = 0L

    /** The runtime ticked: update the process-local and the persisted liveness signal. */
    fun noteRuntimeTick(context: Context) {
        // Elapsed realtime is monotonic, so changing the wall clock cannot make this stamp look
        // fresher or older.
        runtimeTickAt = SystemClock.elapsedRealtime()
        AutoLaunchStore.markRuntimeTick(context, runtimeTickAt)
    }

    /** Is the runtime ticking? See [RuntimeHeartbeat] — two signals, monotonic-clock based. */
    fun runtimeIsTicking(context: Context, liveWindowMs: Long): Boolean =
        RuntimeHeartbeat.isTicking(
            SystemClock.elapsedRealtime(),
            runtimeTickAt,
            AutoLaunchStore.read(context).runtimeTickAt,
            liveWindowMs,
        )

    /** Persists the job and schedules it (or cancels it when disabled). */
    fun apply(context: Context, enabled: Boolean, intervalMs: Long): Boolean {
        AutoLaunchStore.write(context, enabled, intervalMs)
        // Returns whether alarms are now armed: false when the job is disabled or when scheduling
        // failed.
        return restore(context)
    }

    /** Arms (or cancels) the alarm from the persisted state. Safe to call from every wake path. */
    fun restore(context: Context): Boolean {
        val state = AutoLaunchStore.read(context)
        // Both flags must hold. An unconfigured or disabled job cancels any leftover alarms so
        // none keeps firing.
        return if (state.configured && state.enabled) {
            schedule(context, state.intervalMs)
        } else {
            cancel(context)
            false
        }
    }

    fun schedule(context: Context, intervalMs: Long): Boolean {
        // Without an AlarmManager nothing is armed, and the caller sees false.
        val alarmManager = alarmManager(context) ?: return false
        // At least a minute between alarm fires keeps a bad stored interval from turning the
        // alarm into a busy loop.
        val interval = intervalMs.coerceAtLeast(AutoLaunchStore.MIN_INTERVAL_MS)
        // The alarms use RTC_WAKEUP, so trigger times are wall-clock millis, unlike the elapsed
        // stamps used elsewhere. Example: a stored interval of 30_000 becomes 60_000, with the
        // first fire at now + 60 s.
        val now = System.currentTimeMillis()
        return try {
            // Setting an alarm with an equal PendingIntent replaces the earlier one, so calling
            // schedule() on every tick keeps a single repeating alarm.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                now + interval,
                interval,
                pendingIntent(context, REQUEST_REPEATING),
            )
            armCatchUp(alarmManager, now, interval, pendingIntent(context, REQUEST_IDLE))
            true
        } catch (e: Exception) {
            // Any exception reports false. The repeating alarm may already be armed at that point
            // without the catch-up one.
            false
        }
    }

    /**
     * One-shot catch-up alarm that also fires while the device idles: exact when allowed,
     * otherwise inexact.
     */
    private fun armCatchUp(alarmManager: AlarmManager, now: Long, interval: Long, operation: PendingIntent) {
        // Android 12+: exact alarms need a grant that can be revoked
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()
        // The exact and inexact paths ask CatchUpTiming with different flags, so they may pick
        // different delays.
        if (exactAllowed) {
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    now + CatchUpTiming.delay(interval, true),
                    operation,
                )
                // Both paths use the REQUEST_IDLE intent, so at most one catch-up alarm is
                // pending.
                return
            } catch (e: SecurityException) {
                // exact alarm access revoked between the check and the set: fall back to inexact
            }
        }
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            now + CatchUpTiming.delay(interval, false),
            operation,
        )
    }

    /** Cancels every alarm. */
    fun cancel(context: Context) {
        // With no AlarmManager there is nothing to cancel.
        val alarmManager = alarmManager(context) ?: return
        try {
            alarmManager.cancel(pendingIntent(context, REQUEST_REPEATING))
            alarmManager.cancel(pendingIntent(context, REQUEST_IDLE))
        } catch (e: Exception) {
            // failures are ignored
        }
    }

    private fun alarmManager(context: Context): AlarmManager? =
        context.applicationContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    /**
     * An equal intent with the same request code yields a matching PendingIntent, which lets
     * cancel() reach alarms armed earlier, even by a previous process.
     */
    private fun pendingIntent(context: Context, requestCode: Int) = PendingIntent.getBroadcast(
        context.applicationContext,
        requestCode,
        Intent(context.applicationContext, AlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
