/*
 * Takes a one-shot snapshot of network and clock state as a nested map of plain values, for
 * example for reporting. read asks ConnectivityManager for the active and all known networks and
 * turns each one into a map through describe. It adds the clock and auto-time flags, the JVM proxy
 * properties and the current Wi-Fi signal. No state is kept between calls, so each call re-reads
 * everything from the system.
 */
package com.solsabex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// A compact survey of the device's NETWORK + TIME state: every network with its transports,
// capabilities and link properties, the system proxy, Wi-Fi signal, and the wall clock with
// the auto-time / auto-time-zone settings.
//
// Individual reads are defensive: a null field means "could not be read here", never
// "read as false".
class NetworkSurvey(private val context: Context) {

  fun read(): Map<String, Any?> {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Networks whose capabilities cannot be read, or whose read throws, come back null from
    // describe and are dropped. Without a ConnectivityManager the list is empty.
    val allNetworks =
      cm?.allNetworks?.mapNotNull { net -> describe(cm, net) }.orEmpty()
    // Null when there is no ConnectivityManager, no default network, or its description fails.
    val active = cm?.activeNetwork?.let { describe(cm, it) }
    return mapOf(
      "time" to time(),
      // The default network.
      "activeNetwork" to active,
      // Every network the ConnectivityManager knows about.
      "allNetworks" to allNetworks,
      "systemProxy" to systemProxy(),
      "wifi" to wifi(),
    )
  }

  // UTC wall clock + chosen zone, plus the auto-time/auto-time-zone Global settings.
  private fun time(): Map<String, Any?> {
    // A new formatter is made on every call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps the digits ASCII, and the UTC zone makes the literal 'Z' true.
    val iso = SimpleDateFormat(ISO_UTC, Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }
    return mapOf(
      "nowUtc" to iso.format(Date()),
      "timeZone" to TimeZone.getDefault().id,
      "autoTime" to flag(Settings.Global.AUTO_TIME),
      "autoTimeZone" to flag(Settings.Global.AUTO_TIME_ZONE),
    )
  }

  private fun flag(name: String): Boolean? = try {
    // Only a stored value of 1 reads as true; 0 or any other value reads as false. A missing
    // setting throws from getInt and becomes null.
    Settings.Global.getInt(context.contentResolver, name) == 1
  } catch (_: Exception) {
    null
  }

  private fun describe(cm: ConnectivityManager, net: Network): Map<String, Any?>? {
    return try {
      // No capabilities means the network is not described at all.
      val caps = cm.getNetworkCapabilities(net) ?: return null
      val props = cm.getLinkProperties(net)
      // API 29 gate for signalStrength and mtu, which are reported as null on older releases.
      val q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      mapOf(
        "transports" to TRANSPORTS.filter { caps.hasTransport(it.first) }.map { it.second },
        "hasInternet" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        "validated" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        "captivePortal" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        "notMetered" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        "downstreamKbps" to caps.linkDownstreamBandwidthKbps,
        "upstreamKbps" to caps.linkUpstreamBandwidthKbps,
        // null before API 29.
        "signalStrength" to (if (q) caps.signalStrength else null),
        "ipAddresses" to (props?.linkAddresses?.mapNotNull { it.address?.hostAddress }.orEmpty()),
        "dnsServers" to (props?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()),
        "domains" to props?.domains,
        "httpProxy" to props?.httpProxy?.let(::describeProxy),
        "mtu" to (if (q) props?.mtu else null),
        "interfaceName" to props?.interfaceName,
      )
    } catch (_: Exception) {
      null
    }
  }

  private fun describeProxy(proxy: ProxyInfo): String? {
    val host = proxy.host
    if (!host.isNullOrEmpty()) return "$host:${proxy.port}"
    val pac = proxy.pacFileUrl
    if (pac != null && pac != Uri.EMPTY) return "pac ${pac.host ?: pac}"
    return null
  }

  private fun systemProxy(): String? {
    // The http properties are checked before the https ones, and host and port are looked up
    // separately. So an http host can be paired with an https port.
    val host = System.getProperty("http.proxyHost") ?: System.getProperty("https.proxyHost")
      ?: return null
    val port = System.getProperty("http.proxyPort") ?: System.getProperty("https.proxyPort")
    // A missing or empty port yields just the host.
    return if (port.isNullOrEmpty()) host else "$host:$port"
  }

  @Suppress("DEPRECATION")
  private fun wifi(): Map<String, Any?>? {
    try {
      val wm = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as? WifiManager
      val info: WifiInfo = wm?.connectionInfo ?: return null
      // An RSSI at or below INVALID_RSSI is treated as no reading, and the whole Wi-Fi entry
      // becomes null rather than reporting partial values.
      if (info.rssi <= INVALID_RSSI) return null
      return mapOf(
        "rssi" to info.rssi,
        "linkSpeedMbps" to info.linkSpeed.takeIf { it >= 0 },
        "frequencyMhz" to info.frequency.takeIf { it > 0 },
      )
    } catch (_: Exception) {
      return null
    }
  }

  companion object {
    private const val INVALID_RSSI = -127
    private const val ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * The order of these pairs sets the order of the transport names in each network entry.
     */
    private val TRANSPORTS = listOf(
      NetworkCapabilities.TRANSPORT_WIFI to "WIFI",
      NetworkCapabilities.TRANSPORT_ETHERNET to "ETHERNET",
      NetworkCapabilities.TRANSPORT_CELLULAR to "CELLULAR",
      NetworkCapabilities.TRANSPORT_VPN to "VPN",
      NetworkCapabilities.TRANSPORT_BLUETOOTH to "BLUETOOTH",
    )
  }
}
