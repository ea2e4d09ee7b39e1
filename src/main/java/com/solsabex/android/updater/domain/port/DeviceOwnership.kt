/*
 * Port with a single release operation that returns a Boolean result.
 */
package com.solsabex.android.updater.domain.port

interface DeviceOwnership {
    fun release(): Boolean
}
