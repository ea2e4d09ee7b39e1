/*
 * Handles the result broadcast of a package-install session. The intent is turned into an outcome
 * and given to the coordinator, whose returned reaction decides what happens next: nothing,
 * abandoning the session, or opening the system's confirmation screen. Before that screen opens,
 * auto-launch is paused through a broadcast inside this package. If the screen cannot be opened,
 * the session is abandoned and a second, failed outcome is sent to the coordinator.
 */
package com.solsabex.android.updater.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.solsabex.android.updater.data.install.InstallStatusMapper
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallOutcome
import com.solsabex.android.updater.domain.model.InstallReaction

/**
 * Receives the `PackageInstaller` result for a self-update session.
 *
 * The outcome is handed to the coordinator; when the system has to ask the user,
 * this receiver opens that prompt.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action return here, before the shared graph is touched.
        if (intent.action != ACTION) {
            return
        }

        // If this receiver is the first to touch the process graph, this call builds it.
        val updater = Updater.get(context)
        val outcome = InstallStatusMapper().map(intent)

        when (updater.coordinator.onInstallOutcome(outcome)) {
            InstallReaction.NONE -> Unit
            // The session to close is taken from the mapped outcome, not from the raw intent.
            InstallReaction.ABANDON -> updater.installer.abandon(outcome.sessionId)
            InstallReaction.PROMPT -> {
                // If the confirmation screen cannot be opened, the session is closed
                // instead of left open and the failure is reported to the coordinator.
                if (!confirm(context, intent)) {
                    updater.installer.abandon(outcome.sessionId)
                    // The reaction returned by this second report is not acted on.
                    updater.coordinator.onInstallOutcome(
                        InstallOutcome.Failed(
                            outcome.sessionId,
                            FailureReason.INSTALL_BLOCKED,
                            "the confirmation screen did not open",
                        ),
                    )
                }
            }
        }
    }

    /** Opens the system's install-confirmation screen. Returns whether it opened. */
    private fun confirm(context: Context, intent: Intent): Boolean {
        // A missing confirmation extra gives false, so the caller abandons the session and reports
        // the failure.
        val confirmation = confirmationOf(intent) ?: return false

        // Auto-launch is paused first so the user is not navigated away from the
        // confirmation screen while completing it.
        return runCatching {
            // `pauseAutoLaunch` swallows its own failures, so any exception caught here comes from
            // `startActivity` and turns into false.
            pauseAutoLaunch(context)
            // A receiver's context is not an Activity, so `FLAG_ACTIVITY_NEW_TASK` is needed to
            // start one; `CLEAR_TASK` also clears any existing task for that activity.
            context.startActivity(
                confirmation
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            true
        }.getOrDefault(false)
    }

    /** Broadcasts a request, within this package, to pause auto-launch for a while. */
    private fun pauseAutoLaunch(context: Context) {
        // Best-effort: a failure here must not stop the confirmation screen from opening.
        runCatching {
            // `setPackage` limits delivery to this app, and the extra asks for a pause of 600000
            // ms, which is 10 minutes.
            context.sendBroadcast(
                Intent(PAUSE_AUTO_LAUNCH)
                    .setPackage(context.packageName)
                    .putExtra(PAUSE_DURATION_MS, CONFIRMATION_PAUSE_MS),
            )
        }
    }

    /**
     * On API 33 and later, the class-checked overload reads `EXTRA_INTENT`.
     */
    @Suppress("DEPRECATION") // the untyped overload is the pre-API-33 reader of the same extra
    private fun confirmationOf(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object {

        /** The fixed action a self-update session broadcasts its result to. */
        const val ACTION = "com.solsabex.android.updater.INSTALL_STATUS"

        /** Broadcast action asking for auto-launch to be paused. */
        const val PAUSE_AUTO_LAUNCH = "com.solsabex.android.action.PAUSE_AUTO_LAUNCH"

        /** `Long` extra: how long the request holds. */
        const val PAUSE_DURATION_MS = "durationMs"

        /** How long auto-launch is paused while the confirmation screen is shown. */
        const val CONFIRMATION_PAUSE_MS = 10 * 60 * 1000L
    }
}
