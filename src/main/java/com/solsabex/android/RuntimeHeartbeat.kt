/*
 * Pure timing checks with no state of their own; callers pass in the clock and both tick stamps.
 * liveWindow picks the window for in-process ticks, and isTicking applies it while persisted ticks
 * always use STARTUP_GRACE_MS.
 */
package com.solsabex.android

// Runtime liveness from heartbeat ticks: the runtime counts as ticking while its latest
// in-process or persisted tick is recent enough.
internal object RuntimeHeartbeat {

  // Live window, in tick intervals, when the lifecycle is not known.
  const val SILENCE_FACTOR = 2

  // Minimum live window, and the window within which a persisted tick counts as live.
  const val STARTUP_GRACE_MS = 30_000L

  fun liveWindow(intervalMs: Long, lifecycleKnown: Boolean): Long =
    if (lifecycleKnown) {
      STARTUP_GRACE_MS
    } else {
      // For example, an interval of 20_000 gives 40_000. An interval of 10_000 gives 20_000, which
      // is raised to the 30_000 floor.
      maxOf(STARTUP_GRACE_MS, intervalMs * SILENCE_FACTOR)
    }

  /**
   * True iff the runtime ticked recently: an in-process tick within [liveWindowMs], or a
   * persisted tick within [STARTUP_GRACE_MS].
   */
  fun isTicking(now: Long, inProcessTickAt: Long, persistedTickAt: Long, liveWindowMs: Long): Boolean =
    isRecent(now, inProcessTickAt, liveWindowMs) ||
      isRecent(now, persistedTickAt, STARTUP_GRACE_MS)

  // A zero stamp means no tick was recorded.
  private fun isRecent(now: Long, tickAt: Long, period: Long): Boolean {
    if (tickAt == 0L) return false
    val age = now - tickAt
    // A future stamp (negative age) and an age equal to the period both count as stale. For
    // example, with now 100_000, a tick at 70_000 and a period of 30_000, the age is 30_000, so
    // the tick is not recent.
    return age in 0 until period
  }
}
