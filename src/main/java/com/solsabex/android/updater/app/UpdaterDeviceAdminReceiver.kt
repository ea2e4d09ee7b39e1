package com.solsabex.android.updater.app

import android.app.admin.DeviceAdminReceiver

/**
 * The app's Device Admin component.
 *
 * Deliberately empty: it only needs to exist so it can be registered with
 * `DevicePolicyManager`.
 */
class UpdaterDeviceAdminReceiver : DeviceAdminReceiver()
