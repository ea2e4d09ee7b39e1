/*
 * Drives DeviceModule's window and system calls on a started MainActivity, then checks how the
 * activity reacts to memory pressure once device time has passed. Each call goes through answer(),
 * and each effect is read back from the window attributes or from startedActivities().
 * startedActivities() drains the started intents, so each check sees only the intents started
 * since the previous one.
 */
package com.solsabex.android

import android.content.ComponentCallbacks2
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import com.solsabex.testing.exitsBlocked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceControlsTest {
  @Test
  fun controlsTheWindowRestartsAndRecyclesOnMemoryPressure() {
    val activity = startApp().get()
    assertEquals(true, answer<Boolean> { device.setScreenBrightness(0.5f, it) })
    assertEquals(0.5f, activity.window.attributes.screenBrightness)
    device.setKeepScreenOn(false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // rebootDevice resolves false here instead of failing the promise.
    assertEquals(false, answer<Boolean> { device.rebootDevice(it) })
    assertEquals(true, answer<Boolean> { device.openDateSettings(it) })
    assertEquals(Settings.ACTION_DATE_SETTINGS, startedActivities().single().action)
    device.restartApp(4)
    // restartApp starts one activity, which carries the restart intents as a parcelable list under
    // phoenix_restart_intents; the single intent in it holds the restart type that was passed, 4.
    val rebirth = startedActivities().single().getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
    assertEquals(4, rebirth.getIntExtra("KEY_RESTART_TYPE", 0))

    // Moves the device clock to just past ten minutes (600,001 ms) before the trim calls below.
    elapse(10 * 60_000L + 1)
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    // RUNNING_LOW alone starts nothing.
    assertTrue(startedActivities().isEmpty())
    // TRIM_MEMORY_COMPLETE makes the app call System.exit(2); exitsBlocked turns that into a
    // SecurityException, so the test JVM keeps running and the message can be checked.
    val exit = runCatching { exitsBlocked { activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE) } }
    assertEquals("exit 2", exit.exceptionOrNull()?.message)
    // Before exiting, the app started its restart activity with type 4 and finished the activity.
    assertEquals(4, startedActivities().single().getIntExtra("KEY_RESTART_TYPE", 0))
    assertTrue(activity.isFinishing)
    assertFalse(answer<Boolean> { device.hasOverlayPermission(it) }!!)
  }
}
