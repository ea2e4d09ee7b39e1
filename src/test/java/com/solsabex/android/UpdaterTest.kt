/*
 * Runs an update end to end against a local feed. checkNow downloads and verifies the APK until
 * the phase is ready, and installNow opens a PackageInstaller session. Broadcasts to
 * InstallStatusReceiver then stand in for the system's answers about that session. The test ends
 * with the install permission screen and with releasing device ownership. state() and awaitState
 * read the module through getState, running the main looper between polls.
 */
package com.solsabex.android

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.facebook.react.bridge.ReadableMap
import com.solsabex.android.updater.app.InstallStatusReceiver
import com.solsabex.android.updater.app.UpdaterDeviceAdminReceiver
import com.solsabex.android.updater.react.UpdaterModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val updater get() = reactContext.getNativeModule("AppUpdater") as UpdaterModule

  @Test
  fun anUpdateGoesFromTheFeedThroughAnInstallSession() {
    setUpDevice()
    startApp()
    val server = serveUpdate()
    try {
      updater.checkNow()
      awaitState { it.getString("phase") == "ready" }
      // idle may be sent before React is active, and is dropped then.
      val phases = reactContext.jsCalls.map { (it.args[1] as ReadableMap).getString("phase") }.distinct() - "idle"
      assertEquals(listOf("checking", "downloading", "verifying", "ready"), phases)
      updater.installNow()
      awaitState { it.getString("phase") == "installing" }
    } finally {
      server.stop(0)
    }
    // The install opened exactly one session of the app's own.
    val session = app.packageManager.packageInstaller.mySessions.single().sessionId
    // The system's answers: asked by the operator, its confirmation screen opens; success keeps
    // the pending install, so a later failure still finds it.
    startedActivities()
    installStatus(session, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", startedActivities().single().action)
    assertEquals("awaitingConfirmation", state().getString("phase"))
    // Success does not end the phase; it stays installing.
    installStatus(session, PackageInstaller.STATUS_SUCCESS)
    assertEquals("installing", state().getString("phase"))
    // A later abort still finds the pending install, fails with installAborted and offers install
    // now again.
    installStatus(session, PackageInstaller.STATUS_FAILURE_ABORTED)
    val failed = state()
    assertEquals("installAborted", failed.getMap("failure")!!.getString("reason"))
    assertTrue(failed.getBoolean("canInstallNow"))

    // Drains again, so only the settings screen opened next is checked.
    startedActivities()
    assertEquals(true, answer<Boolean> { updater.openInstallPermissionSettings(it) })
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivities().single().action)

    val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    // Once the app's admin receiver is device owner, releaseDeviceOwnership answers true.
    shadowOf(policy).setDeviceOwner(ComponentName(app, UpdaterDeviceAdminReceiver::class.java))
    assertEquals(true, answer<Boolean> { updater.releaseDeviceOwnership(it) })
  }

  /**
   * Sends the status broadcast addressed to this package, with the session, status and optional
   * confirmation intent.
   */
  private fun installStatus(session: Int, status: Int, confirmation: Intent? = null) {
    app.sendBroadcast(
      Intent(InstallStatusReceiver.ACTION).setPackage(app.packageName).putExtra(Intent.EXTRA_INTENT, confirmation)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status),
    )
    // Runs the main looper so the receiver handles the broadcast before the caller reads state.
    elapse(0)
  }

  private fun state() = answer<ReadableMap> { updater.getState(it) }!!

  /**
   * Polls up to 200 times, 20 ms apart, running the looper between reads, then asserts once more
   * so a timeout fails on the last state.
   */
  private fun awaitState(done: (ReadableMap) -> Boolean) {
    repeat(200) { if (!done(state())) Thread.sleep(20).also { elapse(0) } }
    assertTrue(done(state()))
  }
}
