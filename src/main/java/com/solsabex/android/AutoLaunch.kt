/*
 * Runs the auto-launch start-up sequence. restore() attaches the foreground tracker, starts the
 * WebView and UI watchdogs, and re-arms or cancels the alarm from persisted state. It then
 * journals exit reasons on an IO coroutine in a child of the app scope.
 */
package com.solsabex.android

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The auto-launch initializer: starts foreground tracking, the WebView and UI watchdogs, and the
 * persisted alarm recovery. After a process death no in-memory state survives, so the watchdogs
 * and the rescheduling run here again.
 */
class AutoLaunch(
    private val application: Application,
    private val scope: AppScope,
) {
    /**
     * Kept as a property so later callers can ask this tracker whether the app is in the
     * foreground and whether it is attached.
     */
    val foreground = ForegroundState()
    val uiWatchdog = UiWatchdog(application)

    fun restore() {
        // Attached first, so that any tick reaching the tracker afterwards sees it as attached.
        foreground.attach()
        WebViewWatchdog(application).start()
        uiWatchdog.start()
        AutoLaunchAlarm.restore(application)
        // Journal the exit reasons off the main thread; a failure here is ignored.
        scope.child().launch(Dispatchers.IO) {
            runCatching { ExitReasons(application).journal() }
        }
    }
}
