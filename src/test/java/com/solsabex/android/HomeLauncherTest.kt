/*
 * Checks how a trip to the Home settings screen pauses home-launcher recovery. The first test asks
 * to become the home app, sees Settings opened and recovery suspended, then sees the suspension
 * lifted when the activity resumes. The second test steps HomeRecoveryPolicy through observed,
 * opening, departed, returned and launchFailed, comparing the value each step returns.
 */
package com.solsabex.android

import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeLauncherTest {
  @Test
  fun aSettingsTripSuspendsRecoveryUntilThePlayerIsBack() {
    setUpDevice()
    val activity = startApp()
    val app = RuntimeEnvironment.getApplication()
    val status = answer<ReadableMap> { device.getHomeLauncherStatus(it) }!!
    // The app is not the default home yet, but it can ask to become one.
    assertEquals(listOf(false, true), listOf(status.getBoolean("isDefault"), status.getBoolean("canRequest")))
    assertFalse(HomeLauncher.recoverySuspended(app))
    assertEquals(true, answer<Boolean> { device.requestHomeLauncher(it) })
    assertEquals(Settings.ACTION_HOME_SETTINGS, startedActivities().single().action)
    assertTrue(HomeLauncher.recoverySuspended(app))
    // Coming back to the foreground ends the suspension.
    activity.pause().stop().restart().resume()
    assertFalse(HomeLauncher.recoverySuspended(app))
  }

  @Test
  fun recoveryPolicyTracksTripsAndThePreviousHome() {
    val trip = HomeRecoveryPolicy().observed(true).opening("A")
    assertTrue(trip.suspends("A", true))
    // Returning with "A" while still home leaves the trip unchanged; the trip ends only once "A"
    // has been departed first.
    assertEquals(trip, trip.returned("A", true))
    assertEquals(HomeRecoveryPolicy(previouslyHome = true), trip.departed("A").returned("A", true))
    // Departing with another name leaves the trip as it is.
    assertEquals(trip, trip.departed("B"))
    // Each of these ends the trip and keeps only previouslyHome: returning with another name and
    // an unknown home state, returning when the trip was not opened in this process, and a failed
    // launch.
    assertEquals(HomeRecoveryPolicy(previouslyHome = true), trip.returned("B", null))
    assertEquals(HomeRecoveryPolicy(previouslyHome = true), trip.returned("A", true, openedInThisProcess = false))
    assertEquals(HomeRecoveryPolicy(previouslyHome = true), trip.launchFailed(false))
    // With no trip, recovery is suspended while the home state is unknown, but not once the app is
    // home.
    assertTrue(HomeRecoveryPolicy(previouslyHome = true).suspends("A", null))
    assertFalse(HomeRecoveryPolicy(previouslyHome = true).suspends("A", true))
    assertFalse(HomeRecoveryPolicy().observed(null).suspends("A", false))
  }
}
