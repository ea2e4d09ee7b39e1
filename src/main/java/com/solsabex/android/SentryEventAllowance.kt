/*
 * Per-day limits for each event kind. admit first rolls the counts to today, then compares that
 * kind's count with its limit and returns either the incremented counts or null. bounded validates
 * limits that come from JavaScript or from storage.
 */
package com.solsabex.android

/**
 * The per-day limits on how many events of each kind are admitted.
 */
data class SentryEventAllowance(
  val fatalPerDay: Int,
  val anrPerDay: Int,
  val errorsPerDay: Int,
) {
  /** The counts with [kind] added, if another event of its kind still fits today's allowance. */
  fun admit(counts: SentryDailyCounts, kind: SentryEventKind, today: String): SentryDailyCounts? {
    val current = counts.on(today)
    // With errorsPerDay 6 and 5 errors counted today, the result has 6. With 6 already counted,
    // the result is null. A limit of 0 admits nothing of that kind.
    return if (current.of(kind) < limitOf(kind)) current + kind else null
  }

  private fun limitOf(kind: SentryEventKind): Int = when (kind) {
    SentryEventKind.FATAL -> fatalPerDay
    SentryEventKind.ANR -> anrPerDay
    SentryEventKind.ERROR -> errorsPerDay
  }

  companion object {
    /** The allowance for development builds. */
    val DEVELOPER: SentryEventAllowance = SentryEventAllowance(fatalPerDay = 4, anrPerDay = 2, errorsPerDay = 6)

    private const val MAX_PER_DAY = 1_000

    // Null unless every limit lies within 0..MAX_PER_DAY.
    fun bounded(fatalPerDay: Int, anrPerDay: Int, errorsPerDay: Int): SentryEventAllowance? {
      val limits = listOf(fatalPerDay, anrPerDay, errorsPerDay)
      // The range is inclusive, so 0 and 1000 pass, while -1, the missing-value sentinel, and 1001
      // fail.
      return if (limits.all { it in 0..MAX_PER_DAY }) {
        SentryEventAllowance(fatalPerDay, anrPerDay, errorsPerDay)
      } else {
        null
      }
    }
  }
}
