/*
 * Pairs a display name with the numeric code used for ordering.
 */
package com.solsabex.android.updater.domain.model

/** An application version. [isNewerThan] compares [code] only. */
data class AppVersion(val name: String, val code: Long) {
    fun isNewerThan(other: AppVersion): Boolean = code > other.code
    /**
     * For example, name "2.1" with code 21 prints as "2.1 (21)".
     */
    override fun toString(): String = "$name ($code)"
}
