/*
 * Probes each target host in stages and reports one record per stage outcome. Resolution runs on a
 * shared lookup pool with a deadline. The first IPv4 and first IPv6 address are then connected in
 * parallel, and TLS targets go on to a handshake that captures the leaf certificate and checks the
 * hostname. Each stage copies the previous HostProbeResult forward, so a failed record still
 * carries the timings and details of the stages that passed. Per-stage deadlines come from
 * timeoutMs, while the lookup pool and watchdog thread are shared by all instances.
 */
package com.solsabex.android

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Probes hosts stage by stage: DNS, then a TCP connect to the first IPv4 and the first
 * IPv6 address, and a TLS handshake for TLS targets. Each stage reports its own failure.
 */
class HostProber(private val timeoutMs: Int = STAGE_TIMEOUT_MS) {

    /** Probes every target concurrently and flattens the per-host results in target order. */
    suspend fun probe(targets: List<HostProbeTarget>): List<HostProbeResult> = coroutineScope {
        // awaitAll returns results in the order of the deferred list, not completion order, so
        // flattening keeps target order; each host contributes zero, one or two records.
        targets.map { async(Dispatchers.IO) { probeHost(it) } }
            .awaitAll()
            .flatten()
    }

    /**
     * Yields a single DNS record on lookup failure, otherwise one record per address family
     * present, and an empty list if neither family is found.
     */
    private suspend fun probeHost(target: HostProbeTarget): List<HostProbeResult> {
        // Family starts as dns so DNS failures are tagged with it; the connect stage overwrites it
        // with ipv4 or ipv6.
        val base = HostProbeResult(host = target.host, port = target.port, tls = target.tls, family = FAMILY_DNS)
        val dnsStarted = System.nanoTime()
        // Null means the lookup was abandoned at the deadline, so there is no exception object;
        // the error is filled with the TimeoutException simple name instead.
        val resolved = resolve(target.host)
            ?: return listOf(
                base.copy(
                    failedStage = STAGE_DNS,
                    errorClass = TimeoutException::class.java.simpleName,
                    error = "no answer within $timeoutMs ms",
                )
            )
        // The non-local return leaves probeHost with the lookup's exception recorded at the DNS
        // stage.
        val addresses = resolved.getOrElse { cause ->
            return listOf(base.failed(STAGE_DNS, cause))
        }
        val afterDns = base.copy(
            dnsMs = elapsedMs(dnsStarted),
            addresses = addresses.mapNotNull { it.hostAddress },
        )
        // Only the first address of each family is tried; for [v4a, v6a, v4b] the probes use v4a
        // and v6a.
        val ipv4 = addresses.firstOrNull { it is Inet4Address }
        val ipv6 = addresses.firstOrNull { it is Inet6Address }
        val siblings = listOfNotNull(
            ipv4?.let { FAMILY_IPV4 to it },
            ipv6?.let { FAMILY_IPV6 to it },
        )
        return coroutineScope {
            siblings
                .map { (family, address) ->
                    async(Dispatchers.IO) {
                        connect(target, address, afterDns.copy(family = family, address = address.hostAddress))
                    }
                }
                .awaitAll()
        }
    }

    /**
     * Resolves on a worker thread bounded by [timeoutMs]; null means the lookup timed out
     * and was abandoned.
     */
    private fun resolve(host: String): Result<List<InetAddress>>? {
        // The blocking lookup runs on the pool so the caller can stop waiting at the deadline.
        val lookup = LOOKUPS.submit<List<InetAddress>> { InetAddress.getAllByName(host).toList() }
        return try {
            Result.success(lookup.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS))
        } catch (_: TimeoutException) {
            // cancel(true) only requests interruption of the worker; the probe reports a timeout
            // either way.
            lookup.cancel(true)
            null
        } catch (e: ExecutionException) {
            // Unwraps ExecutionException so the record names the lookup's own exception, such as
            // UnknownHostException.
            Result.failure(e.cause ?: e)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt()
            Result.failure(e)
        }
    }

    private fun connect(
        target: HostProbeTarget,
        address: InetAddress,
        start: HostProbeResult,
    ): HostProbeResult {
        // The socket is created outside the try so the finally closes it on every path, including
        // after a handshake layered on top of it.
        val socket = Socket()
        try {
            val tcpStarted = System.nanoTime()
            try {
                socket.connect(InetSocketAddress(address, target.port), timeoutMs)
                // soTimeout bounds each later read, while the TLS watchdog bounds the whole
                // handshake.
                socket.soTimeout = timeoutMs
            } catch (e: Exception) {
                // Connect or option failures end at the tcp stage with tcpMs left unset.
                return start.failed(STAGE_TCP, e)
            }
            val afterTcp = start.copy(tcpMs = elapsedMs(tcpStarted))
            // Plain targets stop here with DNS and TCP timings filled in.
            return if (target.tls) handshake(socket, target, afterTcp) else afterTcp
        } finally {
            closeQuietly(socket)
        }
    }

    /**
     * The TLS stage; a watchdog closes the socket at the deadline so a stalled handshake
     * ends as a TLS timeout.
     */
    private fun handshake(
        socket: Socket,
        target: HostProbeTarget,
        start: HostProbeResult,
    ): HostProbeResult {
        // A failure here happens before the watchdog is scheduled, so returning directly leaves
        // nothing to cancel.
        val recorder = try {
            ChainRecordingTrustManager.forHost(target.host)
        } catch (e: Exception) {
            return start.failed(STAGE_TLS, e)
        }
        val tlsStarted = System.nanoTime()
        val expired = AtomicBoolean(false)
        // For example, with timeoutMs 5000 and a server that accepts TCP but never replies, the
        // socket is closed at 5000 ms, the blocked handshake throws, and fallback sees expired set
        // and reports a timeout.
        val watchdog = WATCHDOG.schedule({
            expired.set(true)
            closeQuietly(socket)
        }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        var sslSocket: SSLSocket? = null
        // Stops the watchdog and closes the TLS socket before handing back the verdict.
        fun settle(result: HostProbeResult): HostProbeResult {
            watchdog.cancel(false)
            closeQuietly(sslSocket)
            return result
        }
        // Attaches the first certificate the recorder captured, if any, so a rejected handshake
        // can still report issuer and expiry.
        fun fallback(cause: Exception): HostProbeResult = withCertificate(start, recorder.chain?.firstOrNull())
            .let { partial ->
                if (expired.get()) {
                    partial.copy(
                        failedStage = STAGE_TLS,
                        errorClass = TimeoutException::class.java.simpleName,
                        error = "no TLS answer within $timeoutMs ms",
                    )
                } else {
                    partial.failed(STAGE_TLS, cause)
                }
            }
        try {
            sslSocket = try {
                val factory = SSLContext.getInstance("TLS")
                    .apply { init(null, arrayOf<TrustManager>(recorder), null) }.socketFactory
                // autoClose is true, so closing the TLS socket also closes the underlying TCP
                // socket.
                factory.createSocket(socket, target.host, target.port, true) as SSLSocket
            } catch (e: Exception) {
                return settle(fallback(e))
            }
            val session = try {
                sslSocket.soTimeout = timeoutMs
                sslSocket.startHandshake()
                sslSocket.session
            } catch (e: Exception) {
                return settle(fallback(e))
            }
            // tlsMs covers handshake and session retrieval only, not certificate parsing or the
            // hostname check.
            var result = start.copy(
                tlsMs = elapsedMs(tlsStarted),
                tlsProtocol = session.protocol,
            )
            val leaf = try {
                // A non-X509 leaf becomes null, and withCertificate then leaves issuer and
                // notAfter unset.
                session.peerCertificates.firstOrNull() as? X509Certificate
            } catch (e: Exception) {
                return settle(fallback(e))
            }
            result = try {
                withCertificate(result, leaf)
            } catch (e: Exception) {
                return settle(fallback(e))
            }
            return try {
                // A mismatch keeps tlsMs, protocol and certificate details but marks the tls stage
                // with the mismatch error.
                if (HttpsURLConnection.getDefaultHostnameVerifier().verify(target.host, session)) {
                    result
                } else {
                    result.copy(
                        failedStage = STAGE_TLS,
                        errorClass = HOSTNAME_MISMATCH,
                        error = "certificate does not match ${target.host}",
                    )
                }.let { settle(it) }
            } catch (e: Exception) {
                settle(fallback(e))
            }
        } finally {
            // settle() covers the normal paths; this also covers errors that escape them.
            watchdog.cancel(false)
            closeQuietly(sslSocket)
        }
    }

    private fun withCertificate(result: HostProbeResult, leaf: X509Certificate?): HostProbeResult {
        if (leaf == null) return result
        // A new formatter is built per call because SimpleDateFormat is not thread-safe and probes
        // run concurrently.
        val stamper = SimpleDateFormat(ISO_UTC, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return result.copy(
            certIssuer = leaf.issuerX500Principal?.name,
            certNotAfter = leaf.notAfter?.let(stamper::format),
        )
    }

    private fun closeQuietly(socket: Socket?) {
        try {
            // Errors from close are swallowed so cleanup never replaces the probe result.
            socket?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Integer division truncates, so 1,999,999 ns counts as 1 ms.
     */
    private fun elapsedMs(startedNanos: Long): Long = (System.nanoTime() - startedNanos) / 1_000_000L

    companion object {
        // Default per-stage timeout.
        private const val STAGE_TIMEOUT_MS = 5_000
        // Runs blocking DNS lookups so they can be abandoned on timeout.
        private val LOOKUPS: ExecutorService = Executors.newCachedThreadPool()
        // One shared thread backing every in-flight handshake's watchdog; cancelled on settle.
        private val WATCHDOG: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        /**
         * The dns family and dns stage share a string but fill different result fields.
         */
        private const val FAMILY_DNS = "dns"
        private const val FAMILY_IPV4 = "ipv4"
        private const val FAMILY_IPV6 = "ipv6"
        private const val STAGE_DNS = "dns"
        private const val STAGE_TCP = "tcp"
        private const val STAGE_TLS = "tls"
        /**
         * Uses the exception's simple name so a mismatch reads like the other TLS error names.
         */
        private const val HOSTNAME_MISMATCH = "SSLPeerUnverifiedException"
        private const val ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    }
}
