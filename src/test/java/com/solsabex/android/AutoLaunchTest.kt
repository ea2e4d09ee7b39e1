/*
 * Exercises auto-launch end to end and pins down its pure rules: AutoLaunchGate's decisions and
 * duplicate throttling, and UiRecoveryCooldown. Alarm auto-scheduling is switched on before each
 * test so that alarms come due as time is advanced.
 */
package com.solsabex.android

import android.content.Intent
import com.solsabex.android.model.AutoLaunchDecision
import com.solsabex.android.model.AutoLaunchTrigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AutoLaunchTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun alarmsFireOnTime() = ShadowAlarmManager.setAutoSchedule(true)

  @Test
  fun alarmAndScreenOnRelaunchTheAppOnceItLeftTheForeground() {
    // The app stays in the foreground for the first 61 seconds, so the first alarm records
    // "foreground". Only after the stop and the overlay grant do launches follow, each with
    // restart type 2. The screen-on broadcast then adds "launchedOnWake".
    val activity = startApp()
    assertEquals(true, answer<Boolean> { device.setAutoLaunchAlarm(true, 60_000.0, it) })
    elapse(61_000)
    activity.pause().stop()
    ShadowSettings.setCanDrawOverlays(true)
    elapse(60_000)
    val launch = startedActivities().first()
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals(2, launch.getIntExtra("KEY_RESTART_TYPE", 0))
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    elapse(16_000)
    assertEquals(listOf("foreground", "launched", "launched", "launchedOnWake"), autoLaunchOutcomes())
  }

  @Test
  fun gateDecidesInItsOrderAndThrottlesDuplicateTicks() {
    val alarm = AutoLaunchTrigger.ALARM
    val wake = AutoLaunchTrigger.SCREEN_ON
    // Neighbouring cases differ in one input. With the second argument null and the third false,
    // the trigger alone turns UNSURE (screen on) into RUNTIME_ALIVE (alarm). With the second
    // argument false, the result depends on the rest: BLOCKED_OVERLAY when the last argument is
    // false, and LAUNCH when it is true and the fourth is false.
    assertEquals(AutoLaunchDecision.FOREGROUND, AutoLaunchGate.decide(alarm, true, true, true, false))
    assertEquals(AutoLaunchDecision.PAUSED, AutoLaunchGate.decide(wake, null, true, true, false))
    assertEquals(AutoLaunchDecision.UNSURE, AutoLaunchGate.decide(wake, null, false, true, false))
    assertEquals(AutoLaunchDecision.RUNTIME_ALIVE, AutoLaunchGate.decide(alarm, null, false, true, false))
    assertEquals(AutoLaunchDecision.BLOCKED_OVERLAY, AutoLaunchGate.decide(wake, false, false, true, false))
    assertEquals(AutoLaunchDecision.LAUNCH, AutoLaunchGate.decide(alarm, false, false, false, true))
    // With 600_000 as the fourth argument, an alarm 200_000 ms after the last counts as a
    // duplicate and one 300_000 ms after does not. In these cases a screen-on trigger is not
    // throttled, whether it comes 10_000 ms after the last or 100_000 ms before it.
    assertFalse(AutoLaunchGate.isDuplicate(alarm, 1_000_000, 0, 600_000))
    assertTrue(AutoLaunchGate.isDuplicate(alarm, 1_200_000, 1_000_000, 600_000))
    assertFalse(AutoLaunchGate.isDuplicate(alarm, 1_300_000, 1_000_000, 600_000))
    assertFalse(AutoLaunchGate.isDuplicate(wake, 1_010_000, 1_000_000, 600_000))
    assertFalse(AutoLaunchGate.isDuplicate(wake, 900_000, 1_000_000, 600_000))
  }

  @Test
  fun uiRecoveryCooldownHoldsWithinOneBootOnly() {
    val cooldown = UiRecoveryCooldown.COOLDOWN_MS
    // Traced through allows: a lastAt of -1 means no recovery yet, so true. Different boots also
    // give true. In the same boot, a gap of 1_000 ms lies within 0 until 1_800_000, so false. A
    // gap of exactly COOLDOWN_MS falls outside the until range, so true.
    assertTrue(UiRecoveryCooldown.allows(null, "b", -1, 5_000))
    assertTrue(UiRecoveryCooldown.allows("a", "b", 5_000, 6_000))
    assertFalse(UiRecoveryCooldown.allows("b", "b", 5_000, 6_000))
    assertTrue(UiRecoveryCooldown.allows("b", "b", 5_000, 5_000 + cooldown))
  }
}
