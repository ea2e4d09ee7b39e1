/*
 * Runs the updater's lifecycle. start() checks eligibility, sets the first run time, reconciles
 * any install left from before a relaunch, then launches a background loop. The loop sleeps until
 * nextRunAt or until woken, then runs one cycle under a mutex. A success records history and uses
 * the schedule's next delay; a failure goes through fail(), which picks a retry delay from a
 * consecutive-failure count. Every path feeds the delay back through reschedule(), which moves
 * nextRunAt and wakes the loop, and every status reaches callers through one StateFlow.
 */
package com.solsabex.android.updater.domain.service

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.InstallOutcome
import com.solsabex.android.updater.domain.model.InstallReaction
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.model.Reconciliation
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateFailure
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.model.UpdateStatus
import com.solsabex.android.updater.domain.model.UpdaterConfig
import com.solsabex.android.updater.domain.policy.CheckSchedule
import com.solsabex.android.updater.domain.policy.EligibilityPolicy
import com.solsabex.android.updater.domain.policy.RetryPolicy
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.StatusPublisher
import com.solsabex.android.updater.domain.port.UpdateHistory
import com.solsabex.android.updater.domain.port.UpdateLogger
import com.solsabex.android.updater.domain.usecase.HandleInstallOutcome
import com.solsabex.android.updater.domain.usecase.ReconcilePendingInstall
import com.solsabex.android.updater.domain.usecase.RunUpdateCycle

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The state machine that drives an update cycle end to end. It owns when checks run, honours the
 * retry policy and reconciles an install after a relaunch.
 */
class UpdateCoordinator(
    private val config: UpdaterConfig,
    private val eligibility: EligibilityPolicy,
    private val installedApp: InstalledAppSource,
    private val runCycle: RunUpdateCycle,
    private val reconcile: ReconcilePendingInstall,
    private val handleOutcome: HandleInstallOutcome,
    private val retryPolicy: RetryPolicy,
    private val schedule: CheckSchedule,
    private val history: UpdateHistory,
    private val clock: Clock,
    private val logger: UpdateLogger,
    private val scope: CoroutineScope,
) {

    /**
     * runOnce's catch blocks read this to infer the failing stage and release, so whatever the
     * cycle last published decides how an exception is classified.
     */
    private val mutableStatus = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    /**
     * Serialises cycles, so a loop run and a triggered run never overlap; a second caller suspends
     * until the first finishes.
     */
    private val cycle = Mutex()
    /**
     * Conflated, so several reschedules before the loop listens collapse into one pending wake,
     * and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val started = AtomicBoolean(false)
    /**
     * Set only when reconciliation reports a completed update; consumeRelaunch clears it.
     */
    private val relaunch = AtomicBoolean(false)
    /**
     * Counts consecutive retryable failures and becomes the attempt number; success or a pointless
     * failure resets it to 0.
     */
    private val failures = AtomicInteger(0)

    /**
     * Measured on clock.elapsed(), not wall time; written by reschedule from any coroutine and
     * read by the loop, hence volatile.
     */
    @Volatile private var nextRunAt = 0L

    /** Everything a user interface needs to render the current state. */
    val status: StateFlow<UpdateStatus> = mutableStatus.asStateFlow()

    /** Begin checking, once. */
    @Synchronized
    fun start() {
        // The atomic flag plus @Synchronized make later calls return immediately.
        if (!started.compareAndSet(false, true)) return

        val installed = installedApp.read()
        // A non-null result is the reason updates are off; the loop is then never launched and
        // trigger() ignores requests.
        val disabled = eligibility.check(installed)
        if (disabled != null) {
            logger.info("updates are off: $disabled")
            publish(UpdateStatus.Disabled(disabled))
            return
        }

        val waiting = history.waitingVersion()
        // False when no waiting version is recorded.
        val waitingNewerThanInstalled = waiting != null && waiting.isNewerThan(installed.version)
        // Example: elapsed 5000 and a first delay of 60000 give nextRunAt 65000.
        nextRunAt =
            clock.elapsed() +
                schedule.firstDelay(history.lastCheckedAt(), clock.now(), waitingNewerThanInstalled)

        // We may have relaunched into a new version. Act on what the platform tells us happened.
        settle(reconcile())

        // Launched last so that nextRunAt and any reconciled status, including an Abandoned retry
        // delay set by settle, are in place before the loop first reads them.
        scope.launch { loop() }
    }

    /** Ask for an immediate check. Safe to call from the UI. */
    fun checkNow() = trigger(operatorRequested = false)

    /** An explicit ask to install now, passed to the cycle as operator-requested. */
    fun installNow() = trigger(operatorRequested = true)

    /** Returns `true` once after an update has just been installed, then `false`. */
    fun consumeRelaunch(): Boolean = relaunch.getAndSet(false)

    /** Report how an install session ended. Returns how the caller should treat the outcome. */
    fun onInstallOutcome(outcome: InstallOutcome): InstallReaction {
        val handled = handleOutcome(outcome)
        val failure = handled.failure
        if (failure != null) {
            // fail() publishes Failed and returns a retry delay, which moves the loop's next run.
            reschedule(fail(failure, handled.release))
        } else {
            handled.status?.let { publish(it) }
            // Remember a staged release so the next check does not refuse it as not-newer.
            (handled.status as? UpdateStatus.Ready)?.let { history.recordWaiting(it.release.version) }
        }
        // The reaction is returned whether or not the outcome failed.
        return handled.reaction
    }

    /** Trigger a single cycle and wait for it to finish. */
    @Suppress("Unused")
    suspend fun runOnce(operatorRequested: Boolean): Long =
        cycle.withLock {
            // The returned value is milliseconds until the next run: the schedule's delay on
            // success, a retry delay on failure.
            try {
                // The publisher lets the cycle push intermediate statuses, which the catch blocks
                // below rely on.
                val outcome = runCycle(operatorRequested, StatusPublisher { publish(it) })
                history.recordCheck(clock.now())
                // Only a staged release is "waiting".
                history.recordWaiting((outcome as? UpdateStatus.Ready)?.release?.version)
                publish(outcome)
                // The next failure therefore starts again at attempt 1.
                failures.set(0)
                logger.info(describe(outcome))
                schedule.nextDelay()
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope stops the cycle instead of becoming a
                // Failed status.
                throw cause
            } catch (cause: UpdateException) {
                // The release comes from the last status the cycle published.
                fail(cause.failure, releaseOf(mutableStatus.value))
            } catch (cause: Exception) {
                // Never let an unexpected failure kill the loop or the host process.
                val current = mutableStatus.value
                // Example: if Verifying was last published, the failure is recorded at stage
                // VERIFY with that release.
                val failure =
                    UpdateFailure(
                        stage = stageOf(current),
                        reason = FailureReason.UNEXPECTED,
                        detail = cause::class.java.simpleName,
                    )
                fail(failure, releaseOf(current))
            }
        }

    private fun trigger(operatorRequested: Boolean) {
        // A no-op before start() or while updates are disabled.
        if (!started.get() || mutableStatus.value is UpdateStatus.Disabled) return
        // Launched so the UI caller never suspends; if a cycle is running this waits on the mutex,
        // then runs its own.
        scope.launch { reschedule(runOnce(operatorRequested)) }
    }

    /**
     * Ends only when the scope is cancelled.
     */
    private suspend fun loop() {
        while (true) {
            // Example: nextRunAt 65000 and elapsed 20000 give a sleep of up to 45000 ms.
            val delayMs = nextRunAt - clock.elapsed()
            if (delayMs > 0) {
                // Sleep until the scheduled time, but wake early if asked to run now.
                withTimeoutOrNull(delayMs) { wake.receive() }
            } else {
                // reschedule also sends a wake, so the next sleep returns at once and the loop
                // recomputes the delay once more before truly sleeping.
                reschedule(runOnce(operatorRequested = false))
            }
        }
    }

    private fun settle(reconciliation: Reconciliation) {
        when (reconciliation) {
            Reconciliation.None -> Unit
            is Reconciliation.InProgress -> publish(inFlight(reconciliation.pending))
            is Reconciliation.Completed -> {
                // The flag is consumed once through consumeRelaunch.
                relaunch.set(true)
                logger.info(
                    "updated from ${reconciliation.update.from} to ${reconciliation.update.to}",
                )
            }
            is Reconciliation.Abandoned ->
                reschedule(
                    fail(
                        UpdateFailure(
                            stage = UpdateStage.INSTALL,
                            reason = FailureReason.INSTALL_INTERRUPTED,
                            detail = "${reconciliation.pending.release.version} did not finish installing",
                        ),
                        reconciliation.pending.release,
                    ),
                )
        }
    }

    /**
     * Records history, chooses the retry delay, publishes Failed and returns the delay in
     * milliseconds for reschedule.
     */
    private fun fail(failure: UpdateFailure, release: Release?): Long {
        // Failures that reject the release are not retried as a repeated attempt.
        val pointless =
            failure.reason == FailureReason.NO_RELEASE || failure.reason.rejectsRelease

        // A pointless failure counts as a completed check and clears any waiting release.
        if (pointless) {
            history.recordCheck(clock.now())
            history.recordWaiting(null)
            failures.set(0)
        } else if (release != null && failure.stage == UpdateStage.INSTALL) {
            // A failure at install keeps the release waiting for the next attempt.
            history.recordWaiting(release.version)
        }

        // Pointless failures always use attempt 1; otherwise the third consecutive retryable
        // failure passes attempt 3.
        val attempt = if (pointless) 1 else failures.incrementAndGet()
        val delay = retryPolicy.delayAfter(failure, attempt)
        // retryAt is wall-clock time for display, while the loop schedules the same delay on
        // elapsed time.
        publish(
            UpdateStatus.Failed(
                failure = failure,
                release = release,
                retryAt = clock.now() + delay,
            ),
        )
        // trim drops the trailing space left when detail is empty.
        logger.warn("${failure.stage} failed: ${failure.reason} ${failure.detail}".trim())
        return delay
    }

    private fun reschedule(delayMs: Long) {
        // Replaces any earlier schedule; the latest caller wins.
        nextRunAt = clock.elapsed() + delayMs
        // Wake the loop so a changed delay takes effect now rather than after the old sleep.
        wake.trySend(Unit)
    }

    private fun publish(status: UpdateStatus) {
        // StateFlow skips values equal to the current one, so republishing an equal status does
        // not notify collectors.
        mutableStatus.value = status
    }

    /**
     * Automatic modes show as Installing; all others wait for the user to confirm.
     */
    private fun inFlight(record: PendingInstall): UpdateStatus =
        if (record.mode.automatic) {
            UpdateStatus.Installing(record.release, record.mode)
        } else {
            UpdateStatus.AwaitingConfirmation(record.release)
        }

    private fun describe(status: UpdateStatus): String =
        when (status) {
            is UpdateStatus.UpToDate -> "no newer release"
            is UpdateStatus.Ready ->
                "${status.release.version} is ready and needs confirmation on this device"
            is UpdateStatus.Installing ->
                "installing ${status.release.version} (${status.mode})"
            is UpdateStatus.AwaitingConfirmation ->
                "${status.release.version} is waiting for confirmation"
            else -> "cycle ended in ${status::class.java.simpleName}"
        }

    /**
     * Statuses before a download starts, such as Idle, count as the CHECK stage.
     */
    private fun stageOf(status: UpdateStatus): UpdateStage =
        when (status) {
            is UpdateStatus.Downloading -> UpdateStage.DOWNLOAD
            is UpdateStatus.Verifying -> UpdateStage.VERIFY
            is UpdateStatus.Ready,
            is UpdateStatus.Installing,
            is UpdateStatus.AwaitingConfirmation -> UpdateStage.INSTALL
            else -> UpdateStage.CHECK
        }

    /**
     * Failed keeps its release, so an exception raised right after a failure still names that
     * release.
     */
    private fun releaseOf(status: UpdateStatus): Release? =
        when (status) {
            is UpdateStatus.Downloading -> status.release
            is UpdateStatus.Verifying -> status.release
            is UpdateStatus.Ready -> status.release
            is UpdateStatus.Installing -> status.release
            is UpdateStatus.AwaitingConfirmation -> status.release
            is UpdateStatus.Failed -> status.release
            else -> null
        }
}
