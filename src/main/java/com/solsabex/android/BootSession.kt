/*
 * Derives a string id for the current boot. It prefers the kernel boot id, then the global boot
 * counter, then an approximate boot time. Ids from different sources never compare equal because
 * their formats differ.
 */
package com.solsabex.android

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File

/** Stable identity of the current machine boot. */
object BootSession {
  // Kernel boot id, read once; null if unreadable or malformed.
  private val kernelId: String? by lazy {
    try {
      File("/proc/sys/kernel/random/boot_id").readText().trim()
        .takeIf { Regex("[0-9a-fA-F-]{36}").matches(it) }
    } catch (_: Throwable) {
      null
    }
  }

  fun current(context: Context): String {
    kernelId?.let { return it }
    val bootCount = try {
      Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    } catch (_: Throwable) { -1 }
    if (bootCount >= 0) return "count:$bootCount"
    val approximateBootMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    // Minute buckets absorb small clock drift, e.g. a boot at 125_000 ms since the epoch gives
    // "epoch:2".
    return "epoch:${approximateBootMs / 60_000L}"
  }
}
