/*
 * Computes the wait before an auto-launch catch-up: the full interval when exact, otherwise 4/7 of
 * it with integer truncation, e.g. 300_000 gives 171_428 ms.
 */
package com.solsabex.android

/** Delay policy for auto-launch catch-up scheduling. */
object CatchUpTiming {
  private const val ANDROID_MAX_DEFERRAL_QUARTERS = 3

  /** Exact scheduling waits the full interval; inexact scheduling waits 4/7 of it. */
  fun delay(intervalMs: Long, exact: Boolean): Long =
    if (exact) intervalMs else intervalMs * 4L / 7L
}
