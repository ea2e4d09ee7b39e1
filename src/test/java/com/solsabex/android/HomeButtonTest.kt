/*
 * Checks the Home Button accessibility service end to end, and the policy behind it. With the
 * device's launcher and Settings screens in place, the service is enabled while the app is
 * stopped. Showing the launcher then brings MainActivity back. After disableHomeButton the same
 * event starts nothing and the service reports itself inactive. HomeButtonPolicy is then checked
 * on its own.
 */
package com.solsabex.android

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeButtonTest {
  @Test
  fun theHomeButtonBringsThePlayerBackUntilItIsDisabled() {
    setUpDevice()
    val activity = startApp()
    assertEquals(true, answer<Boolean> { device.openHomeButtonSettings(it) })
    assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", startedActivities().single().action)
    activity.pause().stop()
    val service = enableHomeButton()
    activity.restart().resume()
    assertTrue(answer<ReadableMap> { device.getHomeLauncherStatus(it) }!!.getBoolean("homeButtonActive"))
    activity.pause().stop()
    // With the service on, a launcher window coming to the front starts MainActivity again.
    showLauncher(service)
    assertEquals(MainActivity::class.java.name, startedActivities().single().component!!.className)

    activity.restart().resume()
    assertEquals(true, answer<Boolean> { device.disableHomeButton(it) })
    activity.pause().stop()
    showLauncher(service)
    assertTrue(startedActivities().isEmpty())
    assertFalse(FwHomeButtonService.isActive(activity.get()))
  }

  @Test
  fun homeButtonFollowsARealHomeAndAGrantEndsAnOptOut() {
    // supports accepts the launcher, rejects the system resolver, and rejects a null package.
    assertTrue(HomeButtonPolicy.supports("com.android.launcher3", "com.android.launcher3.Launcher"))
    assertFalse(HomeButtonPolicy.supports("android", "com.android.internal.app.ResolverActivity"))
    assertFalse(HomeButtonPolicy.supports(null, "x.Launcher"))
    // isNewGrant is true for a change from off to on, and false when it was already on.
    assertTrue(HomeButtonPolicy.isNewGrant(previous = false, enabled = true))
    assertFalse(HomeButtonPolicy.isNewGrant(previous = true, enabled = true))
  }
}
