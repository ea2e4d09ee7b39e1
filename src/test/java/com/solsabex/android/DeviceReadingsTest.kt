/*
 * Covers DeviceModule's read-only calls and how host probe targets are parsed. The first test
 * captures the shown window, reads memory figures and probes local and unreachable hosts; it
 * expects one result per accepted target, naming the stage where that probe failed. The second
 * test passes mixed entries to HostProbeTarget.listFrom to show which ones it keeps.
 */
package com.solsabex.android

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceReadingsTest {
  @Test
  fun readsTheShownWindowTheHeapAndProbesHostsStageByStage() {
    startApp()
    val jpeg = File(answer<String> { device.captureWindowScreenshot(it) }!!).readBytes()
    // The file must begin with 0xFF 0xD8, the two bytes every JPEG starts with.
    assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    assertNotNull(answer<ReadableMap> { device.getMemoryInfo(it) }!!.getDouble("totalMb"))
    ServerSocket(0).use { open ->
      val closed = ServerSocket(0).apply { close() }.localPort
      // There are five targets but four expected results, because "bad host!" is not accepted. The
      // open port passes (null), the closed one fails at tcp, TLS to a plain socket fails at tls,
      // and the reserved .invalid name fails at dns.
      val targets = listOf(
        mapOf("host" to "127.0.0.1", "port" to open.localPort),
        mapOf("host" to "127.0.0.1", "port" to closed),
        mapOf("host" to "127.0.0.1", "port" to open.localPort, "tls" to true),
        mapOf("host" to "no-such-host.invalid", "port" to 80),
        mapOf("host" to "bad host!", "port" to 80),
      )
      val results = answer<ReadableArray> { device.probeHosts(Arguments.makeNativeArray(targets), it) }!!
        .toArrayList().map { (it as Map<*, *>)["failedStage"] }
      assertEquals(listOf(null, "tcp", "tls", "dns"), results)
    }
  }

  @Test
  fun probeTargetsNeedAValidHostAndAWholePortInRange() {
    // 443.0 counts as a whole port. The full list yields only a.example, so nothing after the
    // first rejected entry is kept, not even the valid ::1 or late.example.
    val entries = listOf(
      mapOf("host" to "a.example", "port" to 443.0, "tls" to true),
      "not a map",
      mapOf("host" to "", "port" to 80),
      mapOf("host" to "x".repeat(254), "port" to 80),
      mapOf("host" to "a b", "port" to 80),
      mapOf("host" to "b.example", "port" to 80.5),
      mapOf("host" to "b.example", "port" to 0),
      mapOf("host" to "b.example", "port" to 65_536),
      mapOf("host" to "::1", "port" to 22, "tls" to "yes"),
      mapOf("host" to "late.example", "port" to 80),
    )
    assertEquals(
      listOf(HostProbeTarget("a.example", 443, true)),
      HostProbeTarget.listFrom(Arguments.makeNativeArray(entries)),
    )
    // Starting the list at ::1 shows that an IPv6 literal is a valid host and that a non-boolean
    // tls value reads as false.
    assertEquals(
      listOf(HostProbeTarget("::1", 22, false)),
      HostProbeTarget.listFrom(Arguments.makeNativeArray(entries.drop(8))).take(1),
    )
    // A null array gives an empty list, not an error.
    assertEquals(emptyList<HostProbeTarget>(), HostProbeTarget.listFrom(null))
  }
}
