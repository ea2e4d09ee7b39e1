/*
 * Logging port with info and warn, where warn may carry a Throwable.
 */
package com.solsabex.android.updater.domain.port

interface UpdateLogger {
    fun info(message: String)

    fun warn(message: String, error: Throwable? = null)
}
