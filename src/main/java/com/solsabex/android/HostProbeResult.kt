/*
 * Holds the outcome of probing one host and port: resolved addresses, per-stage times in
 * milliseconds, TLS details and, on failure, the stage and error. failed returns a copy recording
 * a failure, and toMap exposes every field under its own property name.
 */
package com.solsabex.android

data class HostProbeResult(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val family: String,
    val address: String? = null,
    val dnsMs: Long? = null,
    val addresses: List<String> = emptyList(),
    val tcpMs: Long? = null,
    val tlsMs: Long? = null,
    val tlsProtocol: String? = null,
    val certIssuer: String? = null,
    val certNotAfter: String? = null,
    val failedStage: String? = null,
    val errorClass: String? = null,
    val error: String? = null,
) {
    /**
     * Copies rather than rebuilds, so values gathered before the failing stage stay in the result;
     * error is null when the throwable has no message.
     */
    fun failed(stage: String, cause: Throwable): HostProbeResult =
        copy(failedStage = stage, errorClass = cause::class.java.simpleName, error = cause.message)

    fun toMap(): Map<String, Any?> = mapOf(
        "host" to host,
        "port" to port,
        "tls" to tls,
        "family" to family,
        "address" to address,
        "dnsMs" to dnsMs,
        "addresses" to addresses,
        "tcpMs" to tcpMs,
        "tlsMs" to tlsMs,
        "tlsProtocol" to tlsProtocol,
        "certIssuer" to certIssuer,
        "certNotAfter" to certNotAfter,
        "failedStage" to failedStage,
        "errorClass" to errorClass,
        "error" to error,
    )
}
