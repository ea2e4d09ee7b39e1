/*
 * Declares a port that restarts the app and returns a Boolean result.
 */
package com.solsabex.android.updater.domain.port

interface AppRelauncher {
    fun relaunch(): Boolean
}
