/*
 * Immutable receipt whose transition methods return either an updated copy or this same instance.
 */
package com.solsabex.android.model

/**
 * Receipt of one launch attempt at boot; it moves from `pending` to `resumed` or `failed` only for
 * the matching attempt.
 */
data class BootLaunchReceipt(
    val attemptId: String,
    val bootSession: String,
    val attemptedAt: Long,
    val resumedAt: Long? = null,
    /** `pending` | `resumed` | `failed` */
    val outcome: String = "pending",
) {
    /**
     * A null id never equals the non-null attemptId, so the receipt comes back unchanged.
     */
    fun resumed(id: String?, session: String, at: Long): BootLaunchReceipt =
        if (id == attemptId && session == bootSession && outcome == "pending") {
            copy(resumedAt = at, outcome = "resumed")
        } else this

    /**
     * Unlike resumed, this does not check the boot session.
     */
    fun failed(id: String): BootLaunchReceipt =
        if (id == attemptId && outcome == "pending") copy(outcome = "failed") else this
}
