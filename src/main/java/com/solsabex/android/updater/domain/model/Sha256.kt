/*
 * Wraps a SHA-256 digest held as a lowercase hex string that always matches the 64-digit pattern.
 * Text goes through parse, which trims and lowercases it first, and raw bytes go through of, which
 * hex-encodes them and then calls parse, so both routes share one check.
 */
package com.solsabex.android.updater.domain.model

import java.util.Locale

/**
 * A SHA-256 digest: 64 lowercase hex digits.
 *
 * The value's validity is its invariant — the constructor is private, so the
 * only ways to get one are [Companion.parse] and [Companion.of], and holders
 * receive a checked value, not a string to validate again.
 */
class Sha256 private constructor(val hex: String) {

    /**
     * Equality and hashing use only the normalised hex, so values parsed from upper- and lowercase
     * text are equal.
     */
    override fun equals(other: Any?): Boolean = other is Sha256 && other.hex == hex

    override fun hashCode(): Int = hex.hashCode()

    override fun toString(): String = hex

    companion object {

        private val PATTERN = Regex("^[0-9a-f]{64}$")

        /** Accepts 64 hex digits in any letter case; null for anything else. */
        fun parse(value: String?): Sha256? =
            value?.trim()?.lowercase()
                ?.takeIf(PATTERN::matches)
                ?.let(::Sha256)

        /** The hex form of [digest], which must be exactly 32 bytes. Throws if it isn't. */
        fun of(digest: ByteArray): Sha256 {
            val hex = buildString(digest.size * 2) {
                digest.forEach { byte ->
                    val value = byte.toInt() and 0xFF
                    // Each byte becomes two digits, high nibble first: 0xA7 is 167, giving 'a'
                    // then '7'.
                    append(DIGITS[value ushr 4]).append(DIGITS[value and 0xF])
                }
            }
            // The pattern also checks length: 32 bytes give 64 digits, while 31 give 62 and fail.
            return requireNotNull(parse(hex)) { "A SHA-256 digest is 32 bytes, not ${digest.size}" }
        }

        private const val DIGITS = "0123456789abcdef"
    }
}
