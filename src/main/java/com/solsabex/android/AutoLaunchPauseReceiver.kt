/*
 * Handles the pause broadcast. It checks the action, reads the requested length and stores a
 * marker of elapsed realtime plus that clamped length.
 */
package com.solsabex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Pauses the auto-launch for the requested duration. The duration is capped in [AutoLaunchPause],
 * so every pause ends by itself.
 */
class AutoLaunchPauseReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // Without the extra, the pause lasts UPDATE_CONFIRMATION_MS. A negative value clamps to
        // zero and ends the pause at once, and anything above fifteen minutes clamps to fifteen.
        val durationMs = intent.getLongExtra(EXTRA_DURATION_MS, AutoLaunchPause.UPDATE_CONFIRMATION_MS)
        AutoLaunchStore.pause(
            context.applicationContext,
            AutoLaunchPause.until(SystemClock.elapsedRealtime(), durationMs),
        )
    }

    companion object {

        /**
         * Senders must use exactly this action; any other intent is ignored.
         */
        const val ACTION = "com.solsabex.android.action.PAUSE_AUTO_LAUNCH"

        const val EXTRA_DURATION_MS = "durationMs"
    }
}
