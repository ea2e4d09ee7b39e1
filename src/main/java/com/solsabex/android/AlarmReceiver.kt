/*
 * Receives the auto-launch alarms and runs the auto-launch check for them.
 */
package com.solsabex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solsabex.android.model.AutoLaunchTrigger

class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AutoLaunchCheck.run(context, AutoLaunchTrigger.ALARM)
  }
}
