/*
 * Port giving the device SDK level, which CheckForUpdate passes to FloorPolicy.choose.
 */
package com.solsabex.android.updater.domain.port

interface DeviceSdk {
    fun level(): Int
}
