/*
 * Gives up this app's device-owner status through DevicePolicyManager. It returns true only when
 * the app was the owner and the clear call did not throw.
 */
package com.solsabex.android.updater.data.device

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.solsabex.android.updater.domain.port.DeviceOwnership
import com.solsabex.android.updater.domain.port.UpdateLogger

internal class AndroidDeviceOwnership(
    private val context: Context,
    private val logger: UpdateLogger,
) : DeviceOwnership {
    override fun release(): Boolean =
        runCatching {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return@runCatching false
            // Not being the owner returns false without any log line.
            if (!policy.isDeviceOwnerApp(context.packageName)) return@runCatching false
            // If this throws, the failure is logged as a warning and reported as false.
            policy.clearDeviceOwnerApp(context.packageName)
            logger.info("released device owner")
            true
        }.onFailure { logger.warn("Android refused to release device owner", it) }
            .getOrDefault(false)
}
