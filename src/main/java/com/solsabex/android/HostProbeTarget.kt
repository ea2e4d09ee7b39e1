/*
 * Turns a React Native bridge array into at most eight host, port and TLS targets. Entries that
 * are not maps, or whose host or port fail validation, are skipped without error.
 */
package com.solsabex.android

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType

data class HostProbeTarget(val host: String, val port: Int, val tls: Boolean) {
    companion object {
        private const val MAX_TARGETS = 8
        private const val MAX_HOST_LENGTH = 253
        private const val MAX_PORT = 65_535
        /**
         * Allows only letters, digits, dot, underscore, colon and hyphen, so both host names and
         * bare IP literals pass.
         */
        private val HOST = Regex("^[A-Za-z0-9._:-]+$")

        fun listFrom(array: ReadableArray?): List<HostProbeTarget> {
            if (array == null) return emptyList()
            val targets = mutableListOf<HostProbeTarget>()
            // Only the first eight slots are read, so a rejected entry still uses one of them: ten
            // entries with the second invalid yield at most seven targets.
            for (index in 0 until minOf(array.size(), MAX_TARGETS)) {
                if (array.getType(index) != ReadableType.Map) continue
                val map = array.getMap(index) ?: continue
                val host = if (map.hasKey("host") && map.getType("host") == ReadableType.String) map.getString("host") else null
                // Bridge numbers arrive as doubles; the whole-number and range checks below run
                // before the Int conversion.
                val port = if (map.hasKey("port") && map.getType("port") == ReadableType.Number) map.getDouble("port") else null
                // A missing or non-boolean tls value counts as false.
                val tls = map.hasKey("tls") && map.getType("tls") == ReadableType.Boolean && map.getBoolean("tls")
                if (host.isNullOrEmpty() || host.length > MAX_HOST_LENGTH || !HOST.matches(host)) continue
                // Port must be a whole number in 1..65535
                if (port == null || port.isNaN() || port % 1.0 != 0.0 || port < 1 || port > MAX_PORT) continue
                targets.add(HostProbeTarget(host, port.toInt(), tls))
            }
            return targets
        }
    }
}
