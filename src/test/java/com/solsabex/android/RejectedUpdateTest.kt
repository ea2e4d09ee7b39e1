/*
 * Serves an update whose feed lists a digest the APK does not have. The updater should pass
 * through checking, downloading and verifying, then stop in the failed phase with reason
 * checksumMismatch.
 */
package com.solsabex.android

import com.facebook.react.bridge.ReadableMap
import com.solsabex.android.updater.react.UpdaterModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RejectedUpdateTest {
  private val updater get() = reactContext.getNativeModule("AppUpdater") as UpdaterModule

  @Test
  fun aDownloadWhoseHashDoesNotMatchTheFeedIsRejected() {
    setUpDevice()
    startApp()
    serveUpdate(sha256 = "0".repeat(64)).let { server ->
      try {
        updater.checkNow()
        // Polls up to 200 times, 20 ms apart (about four seconds), running the main looper each
        // round so posted state updates land.
        repeat(200) { if (failure() == null) Thread.sleep(20).also { elapse(0) } }
      } finally {
        server.stop(0)
      }
    }
    assertEquals("checksumMismatch", failure()?.getString("reason"))
    // Collects every phase sent to JavaScript without repeats; idle is left out as in UpdaterTest.
    val phases = reactContext.jsCalls.map { (it.args[1] as ReadableMap).getString("phase") }.distinct() - "idle"
    assertEquals(listOf("checking", "downloading", "verifying", "failed"), phases)
  }

  private fun failure() = answer<ReadableMap> { updater.getState(it) }!!.getMap("failure")
}
