/*
 * Produces the offered releases by requesting the feed, checking the HTTP status, reading the body
 * under a size cap and handing the text to the parser. fetch runs on an IO thread via offers, maps
 * transport failures to FEED_UNREACHABLE and a 404 to NO_RELEASE, and disconnects the connection
 * once it is finished.
 */
package com.solsabex.android.updater.data.feed

import com.solsabex.android.updater.data.http.HttpConnector
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.port.Clock
import com.solsabex.android.updater.domain.port.ReleaseFeed
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Fetches the release feed over HTTP as JSON text and hands it to [ReleaseFeedParser].
 *
 * The address gets a timestamp joined on, so a cache that keys by address cannot answer
 * with an old copy of the feed.
 *
 * Bounded receipt: the feed is read a chunk at a time and refused past [MAX_BYTES], so a
 * misbehaving endpoint cannot exhaust the process by streaming forever.
 *
 * All access is on [Dispatchers.IO], and `runInterruptible` means a cancelled check stops
 * blocking in a socket read instead of pinning a thread until the timeout.
 */
class HttpReleaseFeed(
    private val address: String,
    private val parser: ReleaseFeedParser,
    private val http: HttpConnector,
    private val clock: Clock,
) : ReleaseFeed {

    override suspend fun offers(): List<Release> = runInterruptible(Dispatchers.IO) { fetch() }

    private fun fetch(): List<Release> {
        // Opening is guarded on its own because it can throw before any connection exists, leaving
        // nothing to disconnect; the detail is the exception class name, for example
        // MalformedURLException.
        val connection = try {
            http.open(address.fresh(), mapOf("Accept" to "application/json"))
        } catch (failed: IOException) {
            throw unreachable(failed.javaClass.simpleName, failed)
        }
        return try {
            // Reading responseCode is what sends the request, so connect and read failures surface
            // here as IOException; the finally disconnects on every exit, including a parse
            // failure.
            val status = connection.responseCode
            when {
                status == HttpURLConnection.HTTP_NOT_FOUND ->
                    // A missing feed means no release is published.
                    throw UpdateException(UpdateStage.CHECK, FailureReason.NO_RELEASE, "HTTP $status")
                // Any other status outside 200..299, such as 403 or 500, becomes unreachable with
                // no cause, while a 2xx falls through to parsing.
                status !in 200..299 -> throw unreachable("HTTP $status", cause = null)
            }
            parser.parse(connection.read())
        } catch (failed: IOException) {
            throw unreachable(failed.javaClass.simpleName, failed)
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.read(): String {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(CHUNK)
        inputStream.use { stream ->
            while (true) {
                val copied = stream.read(buffer)
                if (copied < 0) break
                bytes.write(buffer, 0, copied)
                // The check runs after each write, so a 262144-byte body passes and one byte more
                // is refused; up to one chunk past the cap can be buffered first.
                if (bytes.size() > MAX_BYTES) {
                    throw UpdateException(
                        UpdateStage.CHECK,
                        FailureReason.FEED_INVALID,
                        "the feed is over $MAX_BYTES bytes",
                    )
                }
            }
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return bytes.toString(Charsets.UTF_8.name())
    }

    /** Appends a timestamp query parameter so caches keyed by address don't serve an old feed. */
    private fun String.fresh(): String {
        val separator = if (contains('?')) '&' else '?'
        return "$this${separator}fresh=${clock.now()}"
    }

    /**
     * The detail is either an exception class name or "HTTP <status>".
     */
    private fun unreachable(detail: String, cause: Throwable?): UpdateException = UpdateException(
        UpdateStage.CHECK,
        FailureReason.FEED_UNREACHABLE,
        detail,
        cause,
    )

    companion object {
        private const val CHUNK = 8 * 1024
        private const val MAX_BYTES = 256 * 1024
    }
}
