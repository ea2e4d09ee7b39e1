/*
 * Port supplying two time readings as Long values: now and elapsed.
 */
package com.solsabex.android.updater.domain.port

interface Clock {
    fun now(): Long

    fun elapsed(): Long
}
