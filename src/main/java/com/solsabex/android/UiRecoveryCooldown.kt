/*
 * Pure cooldown rule for UI watchdog recoveries: a recovery may be claimed when none was claimed
 * before, when the last one was in another boot, or when the cooldown has passed since it.
 */
package com.solsabex.android

object UiRecoveryCooldown {
  /** Thirty minutes of elapsed realtime between two recoveries in one boot. */
  const val COOLDOWN_MS: Long = 30 * 60_000L

  fun allows(storedBoot: String?, boot: String, lastAt: Long, elapsed: Long): Boolean =
    lastAt < 0L || storedBoot != boot || elapsed - lastAt !in 0 until COOLDOWN_MS
}
