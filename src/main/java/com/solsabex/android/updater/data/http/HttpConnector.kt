/*
 * Builds each outgoing HttpURLConnection with the same timeouts, cache settings and redirect
 * policy, then applies the caller's headers. open only configures the connection and does not
 * connect, so the caller decides when the request is sent.
 */
package com.solsabex.android.updater.data.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The single place a network connection is created, so the connection rules are not
 * restated by each caller:
 *
 * - the response cache is off and `Cache-Control: no-cache` is sent, so a cached answer
 *   cannot hide a changed feed;
 * - timeouts are bounded, because a check blocked on a dead network must fail instead of
 *   holding a background job forever.
 */
class HttpConnector(
    private val connectTimeoutMs: Int = 30_000,
    private val readTimeoutMs: Int = 60_000,
) {

    @Throws(IOException::class)
    fun open(address: String, headers: Map<String, String> = emptyMap()): HttpURLConnection {
        // Addresses whose connection is not HTTP, such as file: URLs, fail here as IOException,
        // and a malformed address fails as MalformedURLException.
        val connection = URL(address).openConnection() as? HttpURLConnection
            ?: throw IOException("Not an HTTP address")
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Caller headers are set last, so a caller passing Cache-Control replaces the no-cache
        // value.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }
}
