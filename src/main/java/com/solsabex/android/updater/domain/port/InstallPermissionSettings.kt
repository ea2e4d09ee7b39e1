/*
 * Port exposing available and open, each returning a Boolean.
 */
package com.solsabex.android.updater.domain.port

interface InstallPermissionSettings {
    fun available(): Boolean

    fun open(): Boolean
}
