/*
 * Reduces a PackageInfo's signing certificates to a set of SHA-256 digests. signatures chooses the
 * certificate array, digest hashes each entry, and of collects the results. Without FLAGS on the
 * original lookup, both signing fields are empty and the set is empty.
 */
package com.solsabex.android.updater.data.archive

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.solsabex.android.updater.domain.model.Sha256
import java.security.MessageDigest

/** Turns an app's signers into SHA-256 digests. */
internal class SigningCertificates {
    /**
     * Certificates whose hashing fails are dropped, and identical digests collapse into one set
     * entry.
     */
    fun of(info: PackageInfo): Set<Sha256> =
        signatures(info)
            .mapNotNull { digest(it) }
            .toSet()

    // Prefers the signing info on API 28+, falling back to the legacy signatures when it yields nothing.
    private fun signatures(info: PackageInfo): Array<Signature> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // With several signers the current apk signers are taken; with one signer, its whole
            // rotation history is taken, so every past certificate is included.
            val signers =
                info.signingInfo
                    ?.let { signing ->
                        if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
                    }
            if (!signers.isNullOrEmpty()) return signers
        }
        @Suppress("DEPRECATION")
        return info.signatures ?: emptyArray()
    }

    private fun digest(signature: Signature): Sha256? =
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            Sha256.of(digest)
        }.getOrNull()

    companion object {
        // On API 28+ both flags are requested, so the legacy fallback in signatures still has data
        // to read.
        val FLAGS: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
    }
}
