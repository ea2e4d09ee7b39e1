/*
 * Shows the React Native UI full screen, with the screen kept on and the system bars hidden again
 * whenever focus returns. Resume, pause, stop, destroy and focus events are forwarded to
 * HomeLauncher, AutoLaunchStore and the watchdog of the lazily created auto-launch component. On
 * memory pressure it may restart the app. The restart is throttled by a private preferences file
 * holding the elapsed-realtime of the last restart. onTrimMemory writes that time, launches a
 * fresh task and then ends the process.
 */
package com.solsabex.android

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.content.edit
import androidx.startup.AppInitializer
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.solsabex.android.init.AutoLaunchInitializer
import kotlin.system.exitProcess

class MainActivity : ReactActivity() {
    /**
     * Built on first use through AndroidX Startup, which hands back the same initialized component
     * on later calls in the process.
     */
    private val autoLaunch: AutoLaunch by lazy {
        AppInitializer.getInstance(applicationContext)
            .initializeComponent(AutoLaunchInitializer::class.java)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "fwtv"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName)

    /**
     * Elapsed-realtime at onCreate; shouldRecycle measures the minimum uptime from it.
     */
    private var startedAt = 0L
    /**
     * Set once a restart starts, so further trim callbacks during shutdown cannot begin a second
     * one.
     */
    private var recycling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of the saved bundle makes the activity start fresh rather than
        // restore earlier state.
        super.onCreate(null)
        startedAt = SystemClock.elapsedRealtime()
        // Keep the screen on while the activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI(window)
        blackenWindowOnceReactDraws()
    }

    // Switch the window background to solid black once the React root view
    // has its first child, then stop listening.
    private fun blackenWindowOnceReactDraws() {
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning true lets each frame draw while the listener keeps waiting for a
                // ReactRootView that has children.
                val rootView = content.getChildAt(0) as? ReactRootView ?: return true
                if (rootView.childCount == 0) return true
                window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
                // Removal is attempted only while the observer is still alive.
                content.viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    // Restart the app when memory runs low
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (recycling) return
        if (!shouldRecycle(level)) return
        recycling = true

        val prefs = recyclePrefs()
        // commit = true writes synchronously, so the timestamp is on disk before exitProcess ends
        // the process.
        prefs.edit(commit = true) {
            putLong(KEY_LAST_RECYCLE_AT, SystemClock.elapsedRealtime())
        }
        try {
            val launchIntent =
                packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK starts the activity in a new task, discarding the current
            // one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            launchIntent.putExtra(DeviceModule.KEY_RESTART_TYPE, LOW_MEMORY_RESTART_TYPE)
            startActivity(launchIntent)
        } catch (_: Exception) {
            // Last-resort exit so memory is released even if restart intent fails
        }
        finish()
        // exitProcess does not return, so recycling is never reset within this process.
        exitProcess(LOW_MEMORY_EXIT_CODE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so onResume reads KEY_BOOT_ATTEMPT_ID from the newest launch.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        AutoLaunchStore.clearPause(this)
        HomeLauncher.onResumed(this)
        // getStringExtra yields null when the extra is absent, and that null is passed on.
        AutoLaunchStore.markBootResumed(
            this,
            intent?.getStringExtra(BootCompletedReceiver.KEY_BOOT_ATTEMPT_ID),
            System.currentTimeMillis(),
        )
        autoLaunch.uiWatchdog.onResumed(this)
    }

    /**
     * Listeners are told before super.onPause, the reverse of onResume's order.
     */
    override fun onPause() {
        HomeLauncher.onPaused(this)
        autoLaunch.uiWatchdog.onPaused(this)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode is forwarded; resultCode and data are not passed on.
        HomeLauncher.onActivityResult(this, requestCode)
    }

    override fun onStop() {
        // The watchdog gets onPaused again on stop and destroy, so it may see several in a row.
        autoLaunch.uiWatchdog.onPaused(this)
        super.onStop()
    }

    override fun onDestroy() {
        autoLaunch.uiWatchdog.onPaused(this)
        super.onDestroy()
    }

    /**
     * Gates apply in order: ten minutes since onCreate, six hours since the last recorded restart,
     * then the trim level. Only MODERATE, COMPLETE and RUNNING_CRITICAL return true, so, for
     * example, RUNNING_LOW does not.
     */
    private fun shouldRecycle(level: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - startedAt < MIN_UPTIME_BEFORE_RECYCLE_MS) return false
        val lastRecycleAt = recyclePrefs().getLong(KEY_LAST_RECYCLE_AT, 0L)
        // Zero means no restart was recorded, and a value above now is ignored, since
        // elapsed-realtime restarts after a reboot. After a restart at 1,000,000 ms, further ones
        // are refused until 22,600,000 ms.
        if (lastRecycleAt in 1..now && now - lastRecycleAt < MIN_INTERVAL_BETWEEN_RECYCLES_MS) return false
        return when (level) {
            ComponentCallbacks2.TRIM_MEMORY_MODERATE,

            ComponentCallbacks2.TRIM_MEMORY_COMPLETE,

            // (critical state)
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> true

            else -> false
        }
    }

    /**
     * This file outlives the exitProcess restart, so the interval check spans process lifetimes.
     */
    private fun recyclePrefs(): SharedPreferences = getSharedPreferences(RECYCLE_FILE, MODE_PRIVATE)

    // Keep the system UI hidden; re-hide on every focus regain.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both focus gains and losses go to the watchdog; only a gain hides the bars again.
        autoLaunch.uiWatchdog.onFocusChanged(this, hasFocus)
        if (hasFocus) {
            hideSystemUI(window)
        }
    }

    private fun hideSystemUI(window: Window) {
        val decorView = window.decorView
        // API 30 and later use WindowInsetsController, which may be null, in which case nothing is
        // hidden; older versions use the deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.windowInsetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe shows the bars temporarily, and they hide again on their own.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }

    companion object {
        private const val LOW_MEMORY_EXIT_CODE = 2
        private const val LOW_MEMORY_RESTART_TYPE = 4
        private const val RECYCLE_FILE = "fw_low_memory"
        private const val KEY_LAST_RECYCLE_AT = "last_recycle_at"
        /**
         * Ten minutes.
         */
        private const val MIN_UPTIME_BEFORE_RECYCLE_MS = 10 * 60_000L
        /**
         * Six hours, that is 21,600,000 ms.
         */
        private const val MIN_INTERVAL_BETWEEN_RECYCLES_MS = 6 * 60 * 60_000L
    }
}
