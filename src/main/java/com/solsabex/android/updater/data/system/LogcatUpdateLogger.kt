/*
 * Sends updater diagnostics to Android logcat under one fixed tag, at info or warning level.
 */
package com.solsabex.android.updater.data.system

import android.util.Log
import com.solsabex.android.updater.domain.port.UpdateLogger

/** Android logcat adapter for diagnostics only. */
class LogcatUpdateLogger : UpdateLogger {
    override fun info(message: String) {
        Log.i(TAG, message)
    }

    override fun warn(message: String, error: Throwable?) {
        // The throwable overload is used only when an error is given, so a stack trace appears
        // only then.
        if (error == null) Log.w(TAG, message) else Log.w(TAG, message, error)
    }

    companion object {
        private const val TAG = "Updater"
    }
}
