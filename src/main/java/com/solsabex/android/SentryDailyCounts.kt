/*
 * An immutable tally of one day's admitted events. on resets a stale day to zero, of reads one
 * kind's count, and plus returns a copy with that kind raised by one, leaving the receiver
 * unchanged.
 */
package com.solsabex.android

/** How many events of each kind have been admitted on [day]. */
data class SentryDailyCounts(
  val day: String,
  val fatal: Int = 0,
  val anr: Int = 0,
  val errors: Int = 0,
) {
  // A different day starts counting at zero.
  fun on(today: String): SentryDailyCounts = if (day == today) this else SentryDailyCounts(today)

  fun of(kind: SentryEventKind): Int = when (kind) {
    SentryEventKind.FATAL -> fatal
    SentryEventKind.ANR -> anr
    SentryEventKind.ERROR -> errors
  }

  /**
   * No limit is checked here; admit compares against the allowance before it adds.
   */
  operator fun plus(kind: SentryEventKind): SentryDailyCounts = when (kind) {
    SentryEventKind.FATAL -> copy(fatal = fatal + 1)
    SentryEventKind.ANR -> copy(anr = anr + 1)
    SentryEventKind.ERROR -> copy(errors = errors + 1)
  }
}
