/*
 * Decides whether the running process is the app's main one by comparing its name with the package
 * name. On API 28 and later the name comes from the platform; earlier, it comes from /proc.
 */
package com.solsabex.android

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Is this the MAIN process? [Application.onCreate] runs in every process that instantiates the
 * app, so one-time bring-up is gated on this check.
 *
 * Main iff the process name equals the package name. A null name (one that cannot be read) is
 * treated as main so the real app is never gated by accident.
 */
internal object MainProcess {
  fun isCurrent(context: Context): Boolean {
    val name = currentName()
    return name == null || name == context.packageName
  }

  private fun currentName(): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
    // Pre-P there is no public API; the kernel exposes the process title in /proc. Best effort.
    return runCatching {
      File("/proc/self/cmdline").readText().substringBefore('\u0000').trim()
    }.getOrNull()?.takeIf { it.isNotEmpty() }
  }
}
