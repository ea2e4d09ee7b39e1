/*
 * Handles two system broadcasts. After an app update it only restores the auto-launch alarm. After
 * boot it restores the alarm and, unless HomeLauncher reports recovery as suspended, opens
 * MainActivity tagged with a new attempt id. Other actions are ignored.
 */
package com.solsabex.android

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.util.UUID

/**
 * Auto-launch sources of SolsaBex.
 *
 * - [Intent.ACTION_BOOT_COMPLETED]: restores the schedule and starts [MainActivity].
 * - [Intent.ACTION_MY_PACKAGE_REPLACED]: only restores the schedule.
 */
class BootCompletedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
      AutoLaunchAlarm.restore(context)
      return
    }
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      AutoLaunchAlarm.restore(context)
      if (HomeLauncher.recoverySuspended(context)) return
      val bootAttemptId = UUID.randomUUID().toString()
      // The receipt is saved before startActivity so MainActivity can match KEY_BOOT_ATTEMPT_ID
      // against it, and so the catch below has a receipt to mark failed.
      AutoLaunchStore.markBootAttempt(context, bootAttemptId, System.currentTimeMillis())
      try {
        val launchIntent = Intent().apply {
          component = ComponentName(context, MainActivity::class.java)
          // Uses the same extra key and int scheme as CrashRelaunchHandler, which sends 3 for a
          // crash relaunch.
          putExtra(DeviceModule.KEY_RESTART_TYPE, AUTO_LAUNCH)
          putExtra(KEY_HAS_OVERLAY_PERMISSION, canDrawOverlaysSafely(context))
          putExtra(KEY_BOOT_SOURCE, intent.action)
          putExtra(KEY_BOOT_ATTEMPT_ID, bootAttemptId)
          // Needed to start an activity from a receiver context, which has no task of its own.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(launchIntent)
      } catch (e: Exception) {
        AutoLaunchStore.markBootFailed(context, bootAttemptId)
      }
    }
  }

  private fun canDrawOverlaysSafely(context: Context): Boolean {
    return Settings.canDrawOverlays(context)
  }

  companion object {
    const val KEY_HAS_OVERLAY_PERMISSION = "KEY_HAS_OVERLAY_PERMISSION"
    private const val AUTO_LAUNCH = 1
    const val KEY_BOOT_SOURCE = "KEY_BOOT_SOURCE"
    const val KEY_BOOT_ATTEMPT_ID = "KEY_BOOT_ATTEMPT_ID"
  }
}
