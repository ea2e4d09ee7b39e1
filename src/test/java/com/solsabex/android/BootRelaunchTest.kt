/*
 * Covers auto-launch around package replacement and boot, plus the pause rules. In the main test,
 * a 90-second PAUSE_AUTO_LAUNCH broadcast makes the alarm due after 61 seconds record "paused".
 * Replacing the package then schedules two alarms and starts no activity. BOOT_COMPLETED starts
 * exactly one activity tagged with its boot source, and the startup status reports the boot
 * outcome as pending.
 */
package com.solsabex.android

import android.content.Intent
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BootRelaunchTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun alarmsFireOnTime() = ShadowAlarmManager.setAutoSchedule(true)

  @Test
  fun bootLaunchesTheAppAnUpdateRearmsTheAlarmAndAPauseHoldsLaunchesBack() {
    val activity = startApp()
    answer<Boolean> { device.setAutoLaunchAlarm(true, 60_000.0, it) }
    activity.pause().stop()
    ShadowSettings.setCanDrawOverlays(true)
    // durationMs is sent as a Long extra.
    app.sendBroadcast(Intent("com.solsabex.android.action.PAUSE_AUTO_LAUNCH").putExtra("durationMs", 90_000L))
    elapse(61_000)
    assertEquals(listOf("paused"), autoLaunchOutcomes())
    // The running alarm is cancelled first, so the count of two below shows only the alarms
    // scheduled after the package-replaced broadcast.
    AutoLaunchAlarm.cancel(app)
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    elapse(0)
    assertEquals(2, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
    assertTrue(startedActivities().isEmpty())
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    elapse(0)
    val launch = startedActivities().single()
    assertEquals(Intent.ACTION_BOOT_COMPLETED, launch.getStringExtra("KEY_BOOT_SOURCE"))
    assertEquals("pending", answer<ReadableMap> { device.getStartupStatus(it) }!!.getString("bootOutcome"))
  }

  @Test
  fun pauseIsClampedAndACorruptMarkerIgnored() {
    // A 60-minute request is clamped to 1_000 + MAX_MS, and a negative one ends at the start
    // itself. With 1_000 as the first argument, 601_000 is active, 1_000 is not, and 2_000_000 is
    // ignored as a corrupt marker.
    assertEquals(1_000 + AutoLaunchPause.MAX_MS, AutoLaunchPause.until(1_000, 60 * 60_000L))
    assertEquals(1_000L, AutoLaunchPause.until(1_000, -5))
    assertTrue(AutoLaunchPause.isActive(1_000, 601_000))
    assertFalse(AutoLaunchPause.isActive(1_000, 1_000))
    assertFalse(AutoLaunchPause.isActive(1_000, 2_000_000))
  }
}
