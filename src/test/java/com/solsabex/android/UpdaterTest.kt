package com.solsabex.android

import com.facebook.react.bridge.ReadableMap
import com.solsabex.android.updater.data.feed.ReleaseFeedParser
import com.solsabex.android.updater.domain.model.UpdateException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val updater get() = reactContext.getNativeModule("AppUpdater") as com.solsabex.android.updater.react.UpdaterModule

  @Test
  fun aDownloadWhoseHashDoesNotMatchTheFeedIsRejected() {
    setUpDevice()
    startApp()
    serveUpdate(sha256 = "0".repeat(64)).let { server ->
      try {
        updater.checkNow()
        repeat(200) { if (failure() == null) Thread.sleep(20).also { elapse(0) } }
      } finally {
        server.stop(0)
      }
    }
    assertEquals("checksumMismatch", failure()?.getString("reason"))
    val phases = reactContext.jsCalls.map { (it.args[1] as ReadableMap).getString("phase") }.distinct()
    assertEquals(listOf("idle", "checking", "downloading", "verifying", "failed"), phases)
  }

  private fun failure() = answer<ReadableMap> { updater.getState(it) }!!.getMap("failure")

  @Test
  fun theFeedNeedsAVersionedReleaseWithAnApkAndKeepsFloorsThatParse() {
    val apk = """"files":[{"name":"a.apk","url":"https://h/a.apk","bytes":5,"sha256":"${"a".repeat(64)}"}]"""
    val floor = """{"version":"0.9","buildNumber":1,"files":[{"url":"https://h/b.APK?t=1","bytes":5,"sha256":"${"b".repeat(64)}"}]}"""
    val releases = ReleaseFeedParser().parse("""{"version":"1.1","buildNumber":2,$apk,"floors":[$floor,{"version":"x"}]}""")
    assertEquals(listOf(2L, 1L), releases.map { it.version.code })
    listOf("not json", """{"buildNumber":2,$apk}""", """{"version":"1","buildNumber":2,"files":[{"name":"a.zip","url":"https://h/a.apk","bytes":5}]}""")
      .forEach { assertThrows(UpdateException::class.java) { ReleaseFeedParser().parse(it) } }
  }
}
