/*
 * Reports Build.VERSION.SDK_INT as the device's SDK level for the DeviceSdk port.
 */
package com.solsabex.android.updater.data.device

import android.os.Build
import com.solsabex.android.updater.domain.port.DeviceSdk

/** The device's SDK level. */
internal class AndroidDeviceSdk : DeviceSdk {
    override fun level(): Int = Build.VERSION.SDK_INT
}
