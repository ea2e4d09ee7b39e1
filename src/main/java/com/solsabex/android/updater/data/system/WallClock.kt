/*
 * Gives wall-clock time for timestamps and boot-relative elapsed time for measuring intervals.
 */
package com.solsabex.android.updater.data.system

import android.os.SystemClock
import com.solsabex.android.updater.domain.port.Clock

class WallClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
    override fun elapsed(): Long = SystemClock.elapsedRealtime()
}
