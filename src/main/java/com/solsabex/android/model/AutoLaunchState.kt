/*
 * Immutable auto-launch settings and timestamps, where pausedUntil defaults to zero.
 */
package com.solsabex.android.model

data class AutoLaunchState(
    val configured: Boolean,
    val enabled: Boolean,
    val intervalMs: Long,
    val lastFiredAt: Long,
    val runtimeTickAt: Long,
    val pausedUntil: Long = 0L,
)
