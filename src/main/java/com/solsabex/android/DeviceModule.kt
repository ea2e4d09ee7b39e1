/*
 * Exposes device controls and readings to React Native JavaScript as one native module whose
 * methods answer through promises. Most failures resolve null or false instead of rejecting, so
 * JavaScript gets a value on most error paths. Blocking or slow work runs in coroutines on a child
 * scope that invalidate() cancels: window capture, NTP time, su reboot, network survey and host
 * probes. Restart, launcher and overlay methods hand off to helpers such as HomeLauncher,
 * AutoLaunchStore and AutoLaunchAlarm. The restart extra that restartApp writes is read back by
 * getLaunchInfo after the process restarts.
 */
package com.solsabex.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.startup.AppInitializer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.solsabex.android.init.AppScopeInitializer
import com.solsabex.android.init.AutoLaunchInitializer
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Native bridge exposing device-level APIs to JavaScript.
 */
class DeviceModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // Child of the process-wide AppScope, so invalidate() cancels only this module's own work.
  private val scope =
    AppInitializer.getInstance(reactContext.applicationContext)
      .initializeComponent(AppScopeInitializer::class.java)
      .child()

  /**
   * JavaScript looks this module up under NAME.
   */
  override fun getName(): String = NAME

  /**
   * Cancelling first stops this module's coroutines before the bridge tears the module down;
   * captureWindowScreenshot catches that cancellation and resolves null before rethrowing.
   */
  override fun invalidate() {
    scope.cancel()
    super.invalidate()
  }

  /**
   * Computed on the Java side and handed to JavaScript as constants; windowCaptureSupported uses
   * the same API 26 test that captureWindowScreenshot checks before it captures.
   */
  override fun getConstants(): Map<String, Any> = mapOf(
    "brand" to "solsabex",
    "vendorId" to "solsabex",
    "applicationId" to reactApplicationContext.packageName,
    "windowCaptureSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
  )

  /** Allow only one capture at a time. */
  private val screenshotInFlight = AtomicBoolean(false)

  /**
   * Only the caller that flips screenshotInFlight from false to true starts a capture, and finally
   * clears the flag on success, failure and cancellation alike, so a later call can start again.
   */
  @ReactMethod
  fun captureWindowScreenshot(promise: Promise) {
    // Below API 26, or while another capture is running, resolve null immediately.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !screenshotInFlight.compareAndSet(false, true)) {
      promise.resolve(null)
      return
    }

    // The coroutine starts on the main thread, and the activity is passed as a lambda so it is
    // read when the capture calls it, not when the call arrives.
    scope.launch(Dispatchers.Main) {
      try {
        promise.resolve(WindowScreenshot.capture({ reactApplicationContext.currentActivity }, reactApplicationContext.cacheDir))
      } catch (cancelled: CancellationException) {
        promise.resolve(null)
        // Rethrowing lets the coroutine finish as cancelled after JavaScript has already been
        // answered.
        throw cancelled
      } catch (_: Exception) {
        promise.resolve(null)
      } finally {
        screenshotInFlight.set(false)
      }
    }
  }

  @ReactMethod
  fun getPersistentDeviceId(promise: Promise) {
    try {
      val androidId = Settings.Secure.getString(
        reactApplicationContext.contentResolver,
        Settings.Secure.ANDROID_ID
      )
      // An empty ID is treated like a missing one, so JavaScript checks only for null.
      promise.resolve(if (androidId.isNullOrEmpty()) null else androidId)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getDeviceVolume(promise: Promise) {
    try {
      val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
      // Report as a 0-100 integer percentage of the media stream's maximum.
      promise.resolve(if (maxVolume == 0) 0 else (currentVolume * 100 / maxVolume))
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun setScreenBrightness(level: Float, promise: Promise) {
    // The brightness change applies to this activity's window only, so without an activity there
    // is nothing to change.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      try {
        // Any negative level, not only -1, restores the system brightness; 1.5 is clamped to 1.0.
        val params = activity.window.attributes
        // -1 hands brightness back to the system setting;
        // any other value forces this window to the given 0.0-1.0 level.
        params.screenBrightness = if (level < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                                  else level.coerceIn(0.0f, 1.0f)
        // The attributes object is a copy until it is assigned back, so the window only picks up
        // the change here.
        activity.window.attributes = params
        promise.resolve(true)
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  /**
   * angleDegrees is ignored.
   */
  @ReactMethod
  fun setScreenRotation(angleDegrees: Int, promise: Promise) {
    // Rotation control is not supported; always reports false.
    promise.resolve(false)
  }

  /**
   * Reports this process's Java heap, not device RAM (getHardwareInfo gives device RAM).
   */
  @ReactMethod
  fun getMemoryInfo(promise: Promise) {
    try {
      val runtime = Runtime.getRuntime()
      val totalMb = runtime.maxMemory() / (1024 * 1024)
      // Each figure is truncated to whole megabytes before subtracting: 64.9 MB allocated and 10.2
      // MB free give 64 - 10 = 54.
      val usedMb = runtime.totalMemory() / (1024 * 1024) - runtime.freeMemory() / (1024 * 1024)
      val result = Arguments.createMap().apply {
        putDouble("totalMb", totalMb.toDouble())
        putDouble("usedMb", usedMb.toDouble())
        // Available is the heap ceiling minus used, so it includes heap the runtime has not
        // claimed yet.
        putDouble("availableMb", (totalMb - usedMb).toDouble())
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getFreeStorageBytes(promise: Promise) {
    try {
      // Measures the filesystem holding the app's files directory, falling back to the data
      // partition.
      val statPath = reactApplicationContext.filesDir ?: Environment.getDataDirectory()
      val stat = StatFs(statPath.absolutePath)
      // Free blocks times block size: 1,000,000 blocks of 4096 bytes give 4,096,000,000, sent as a
      // Double because JavaScript has no 64-bit integer.
      promise.resolve((stat.availableBlocksLong * stat.blockSizeLong).toDouble())
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Each reading has its own try, so one failure nulls only its own keys and the map is always
   * resolved.
   */
  @ReactMethod
  fun getHardwareInfo(promise: Promise) {
    val result = Arguments.createMap()

    try {
      val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memoryInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memoryInfo)
      // Total physical memory of the device, truncated to whole megabytes.
      result.putDouble("totalMemoryMb", (memoryInfo.totalMem / (1024 * 1024)).toDouble())
    } catch (e: Exception) {
      result.putNull("totalMemoryMb")
    }

    try {
      val statPath = reactApplicationContext.filesDir ?: Environment.getDataDirectory()
      val stat = StatFs(statPath.absolutePath)
      // Uses the total block count, where getFreeStorageBytes uses the available count.
      val totalBytes = stat.blockCountLong * stat.blockSizeLong
      result.putDouble("totalStorageMb", (totalBytes / (1024 * 1024)).toDouble())
    } catch (e: Exception) {
      result.putNull("totalStorageMb")
    }

    try {
      // Read from the system resources, so no Activity is needed.
      result.putInt("orientation", Resources.getSystem().configuration.orientation)
    } catch (e: Exception) {
      result.putNull("orientation")
    }

    try {
      val packageManager = reactApplicationContext.packageManager
      result.putBoolean("touchEnabled", packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
      result.putBoolean("hasSound", packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
    } catch (e: Exception) {
      result.putNull("touchEnabled")
      result.putNull("hasSound")
    }

    result.putBoolean("isRooted", isRooted())

    promise.resolve(result)
  }

  /**
   * Two heuristics: a build signed with test keys, or an su binary in any SU_PATHS directory.
   */
  private fun isRooted(): Boolean {
    val buildTags = Build.TAGS
    if (buildTags != null && buildTags.contains("test-keys")) {
      return true
    }
    for (path in SU_PATHS) {
      // Each SU_PATHS entry ends with a slash, so "/system/xbin/" becomes "/system/xbin/su"; an
      // exists() that throws counts as absent.
      if (try { File(path + "su").exists() } catch (e: Exception) { false }) {
        return true
      }
    }
    return false
  }

  @ReactMethod
  fun getCompilationStatus(promise: Promise) {
    // Runs in the module scope, so invalidate() cancels a pending read.
    scope.launch {
      promise.resolve(ProfileStatus(reactApplicationContext).read())
    }
  }

  @ReactMethod
  fun getNetworkTime(promise: Promise) {
    scope.launch {
      // Null from the 12 s bound and null from queryNtp reach JavaScript the same way; the 10 s
      // socket timeout limits each blocking receive.
      val millis = withTimeoutOrNull(NTP_ABANDON_MS) {
        withContext(Dispatchers.IO) {
          queryNtp(NTP_HOST, NTP_TIMEOUT_MS)
        }
      }
      promise.resolve(millis)
    }
  }

  /**
   * One SNTP round trip. Returns the corrected current time in Unix milliseconds, or null on any
   * failure; cancellation is rethrown.
   */
  private fun queryNtp(host: String, timeoutMillis: Int): Double? {
    // Declared outside the try so finally can close whatever socket was opened.
    var socket: DatagramSocket? = null
    return try {
      val address = InetAddress.getByName(host)
      val packet = ByteArray(NTP_PACKET_SIZE).also { it[0] = NTP_CLIENT_MODE_HEADER }
      socket = DatagramSocket().apply { soTimeout = timeoutMillis }

      // Taken just before sending, this is the local send time used when the reply has no
      // originate timestamp.
      val sendWall = System.currentTimeMillis()
      socket.send(DatagramPacket(packet, packet.size, address, NTP_PORT))
      // Reuse the same buffer only after its request has been fully written to the socket.
      socket.receive(DatagramPacket(packet, packet.size))
      val arrivalWall = System.currentTimeMillis()

      val originateTimestamp = readTimestamp(packet, ORIGINATE_TIME_OFFSET)
      val receiveTimestamp = readTimestamp(packet, RECEIVE_TIME_OFFSET)
      val transmitTimestamp = readTimestamp(packet, TRANSMIT_TIME_OFFSET)
      // A zero transmit timestamp means the reply carries no server time.
      if (transmitTimestamp == 0L) return null

      // Clock offset ((T2 - T1) + (T3 - T4)) / 2, falling back to the local send time when the
      // server echoes no originate timestamp, applied to the local arrival time.
      val originate = if (originateTimestamp != 0L) originateTimestamp else sendWall
      (arrivalWall + (receiveTimestamp - originate + (transmitTimestamp - arrivalWall)) / 2).toDouble()
    } catch (caught: CancellationException) {
      throw caught
    } catch (_: Exception) {
      null
    } finally {
      // Closing happens on success, failure and cancellation, and an error from close is ignored.
      try { socket?.close() } catch (_: Exception) {}
    }
  }

  /**
   * NTP's 64-bit fixed-point ("seconds.fraction") to Unix milliseconds; 2208988800 is the
   * seconds between the NTP epoch (1900-01-01) and the Unix epoch (1970-01-01).
   */
  private fun readTimestamp(buf: ByteArray, offset: Int): Long {
    val seconds = readUnsigned32(buf, offset)
    val fraction = readUnsigned32(buf, offset + 4)
    // An all-zero field returns 0, which the caller reads as "not present".
    if (seconds == 0L && fraction == 0L) return 0
    // A fraction of 0x80000000 gives 2147483648 * 1000 / 2^32 = 500 ms; the Long product fits
    // easily.
    return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + (fraction * 1000) / (1L shl 32)
  }

  /**
   * Big-endian; masking each byte with 0xFF stops sign extension, so byte 0xFF contributes 255,
   * and a Long keeps values of 2^31 and above positive.
   */
  private fun readUnsigned32(buf: ByteArray, offset: Int): Long =
    (buf[offset].toLong() and 0xFF shl 24) or
      (buf[offset + 1].toLong() and 0xFF shl 16) or
      (buf[offset + 2].toLong() and 0xFF shl 8) or
      (buf[offset + 3].toLong() and 0xFF)

  /**
   * Fire-and-forget: no promise is returned, and any exception is swallowed.
   */
  @ReactMethod
  fun restartApp(restartType: Int) {
    try {
      val ctx: Context = reactApplicationContext
      // Restart type 2 is skipped while recovery is suspended.
      if (restartType == 2 && HomeLauncher.recoverySuspended(ctx)) return
      // Falls back to MainActivity when the package has no launch intent.
      val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?: Intent(ctx, MainActivity::class.java)
      // CLEAR_TASK with NEW_TASK starts the activity in a fresh task instead of on top of the old
      // one.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
      // getLaunchInfo reads this extra back after the restart as restartType.
      intent.putExtra(KEY_RESTART_TYPE, restartType)
      // Record the runtime tick before the process is torn down.
      AutoLaunchAlarm.noteRuntimeTick(ctx)
      // ProcessPhoenix starts the intent in a new process and kills the current one, so nothing
      // after this line runs.
      ProcessPhoenix.triggerRebirth(ctx, intent)
    } catch (e: Exception) {}
  }

  @ReactMethod
  fun rebootDevice(promise: Promise) {
    // Requests a reboot through su; resolves false when it fails or is abandoned.
    scope.launch {
      val requested = withTimeoutOrNull(REBOOT_ABANDON_MS) {
        // On timeout, runInterruptible interrupts the thread blocked in waitFor, and the null from
        // withTimeoutOrNull resolves as false.
        runInterruptible(Dispatchers.IO) { runRootedReboot() }
      }
      promise.resolve(requested ?: false)
    }
  }

  /**
   * Requests a platform reboot through su, reporting whether the command exited successfully.
   */
  private fun runRootedReboot(): Boolean {
    var process: Process? = null
    return try {
      process = Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
      // Exit code 0 from su counts as a successful request.
      process.waitFor() == 0
    } catch (caught: CancellationException) {
      throw caught
    } catch (_: Exception) {
      false
    } finally {
      // Destroying in finally kills an su process that is still waiting when the wait is
      // interrupted.
      try { process?.destroy() } catch (_: Exception) {}
    }
  }

  @ReactMethod
  fun exitApp() {
    // With no current activity there is nothing to close, and the call does nothing.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      // While this app is the default Home, open launcher settings instead of exiting.
      if (HomeLauncher.isDefault(activity) == true) {
        HomeLauncher.openSettings(activity)
        return@runOnUiThread
      }
      try {
        // finishAffinity closes this activity and the ones below it in the task; plain finish() is
        // the fallback when that throws.
        activity.finishAffinity()
      } catch (e: Exception) {
        activity.finish()
      }
    }
  }

  @ReactMethod
  fun getHomeLauncherStatus(promise: Promise) {
    try {
      // A null status resolves null; otherwise each status field is copied under its own key.
      promise.resolve(HomeLauncher.status(reactApplicationContext)?.let {
        Arguments.createMap().apply {
          putBoolean("isDefault", it.isDefault)
          putBoolean("canRequest", it.canRequest)
          putBoolean("canOpenSettings", it.canOpenSettings)
          putBoolean("blockedBySystem", it.blockedBySystem)
          putBoolean("homeButtonEnabled", it.homeButtonEnabled)
          putBoolean("homeButtonActive", it.homeButtonActive)
          putBoolean("canOpenHomeButtonSettings", it.canOpenHomeButtonSettings)
          putBoolean("homeButtonSupported", it.homeButtonSupported)
          putBoolean("homeButtonIncluded", it.homeButtonIncluded)
        }
      })
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Shares the activity check and the UI-thread handoff with openHomeSettings through
   * openHomeScreen.
   */
  @ReactMethod
  fun requestHomeLauncher(promise: Promise) = openHomeScreen(promise, settings = false)

  @ReactMethod
  fun openHomeSettings(promise: Promise) = openHomeScreen(promise, settings = true)

  @ReactMethod
  fun openHomeButtonSettings(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    // Catches Throwable, wider than openHomeScreen's Exception, so errors are also reported as
    // false.
    activity.runOnUiThread {
      // Any failure to open the screen is reported as false.
      val opened = try {
        HomeLauncher.openHomeButtonSettings(activity)
      } catch (_: Throwable) {
        false
      }
      promise.resolve(opened)
    }
  }

  @ReactMethod
  fun disableHomeButton(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      val disabled = try {
        FwHomeButtonService.disable(activity)
      } catch (_: Throwable) {
        false
      }
      promise.resolve(disabled)
    }
  }

  /**
   * Opens the Home role request or the launcher settings on the UI thread and resolves with
   * whether that succeeded.
   */
  private fun openHomeScreen(promise: Promise, settings: Boolean) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      val opened = try {
        if (settings) HomeLauncher.openSettings(activity) else HomeLauncher.request(activity)
      } catch (_: Exception) {
        false
      }
      promise.resolve(opened)
    }
  }

  @ReactMethod
  fun hasOverlayPermission(promise: Promise) {
    // Reports the current grant state only; it does not ask for the permission.
    promise.resolve(Settings.canDrawOverlays(reactApplicationContext))
  }

  /**
   * Whether a screen for granting the overlay permission can be reached at all. Amazon's
   * settings app resolves the action to a CTSDummyIntentHandler, which does not count.
   */
  @ReactMethod
  fun canRequestOverlayPermission(promise: Promise) {
    // Shares the resolution check with requestOverlayPermission, so both agree on whether the
    // screen exists.
    promise.resolve(overlayPermissionIntent() != null)
  }

  private fun overlayPermissionIntent(): Intent? {
    // The package URI targets this app's own entry on the overlay-permission screen.
    val probe = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${reactApplicationContext.packageName}")
    )
    val resolved: ComponentName = probe.resolveActivity(reactApplicationContext.packageManager)
      ?: return null // nothing resolves the action at all
    // Amazon's settings app answers the action with a placeholder handler only.
    if (resolved.packageName == "com.amazon.tv.settings.v2" &&
      resolved.className.endsWith(".CTSDummyIntentHandler")
    ) {
      return null
    }
    // NEW_TASK is needed because callers start this from the application context, not from an
    // activity.
    return probe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  /**
   * Opens the system's per-app "display over other apps" screen, or shows a Toast when
   * no such screen can be opened.
   */
  @ReactMethod
  fun requestOverlayPermission() {
    val intent = overlayPermissionIntent()
    if (intent != null) {
      try {
        // Auto-launch is paused before the screen opens; if startActivity then fails, the pause
        // stays in place.
        pauseAutoLaunchForOperator()
        reactApplicationContext.startActivity(intent)
        return
      } catch (e: Exception) {}
    }
    val activity = reactApplicationContext.currentActivity
    // The toast appears only when an activity is current, and it runs on that activity's UI
    // thread.
    activity?.runOnUiThread {
      Toast.makeText(
        reactApplicationContext,
        "This device does not offer the permission screen for automatic startup.",
        Toast.LENGTH_LONG
      ).show()
    }
  }

  // Holds off auto-launch for five minutes while the operator works in system settings.
  private fun pauseAutoLaunchForOperator() {
    // elapsedRealtime is a monotonic clock, so changing the wall clock in Date & time settings
    // does not shorten or extend the pause.
    AutoLaunchStore.pause(
      reactApplicationContext,
      AutoLaunchPause.until(SystemClock.elapsedRealtime(), AutoLaunchPause.OPERATOR_SETTINGS_MS)
    )
  }

  /**
   * Opens the system Date & time settings, falling back to the main Settings screen;
   * resolves false when neither can be opened.
   */
  @ReactMethod
  fun openDateSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_DATE_SETTINGS)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // If this pause call itself throws, the fallback path opens Settings without a pause.
      pauseAutoLaunchForOperator()
      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      val broad = Intent(Settings.ACTION_SETTINGS)
      broad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        reactApplicationContext.startActivity(broad)
        promise.resolve(true)
      } catch (e2: Exception) {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun setKeepScreenOn(keepOn: Boolean) {
    // With no current activity the call does nothing; the flag only holds while this window is
    // visible.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      if (keepOn) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }

  @ReactMethod
  fun getLaunchInfo(promise: Promise) {
    // Reads the intent of whichever activity is current; without one, every field takes its
    // default.
    val intent = reactApplicationContext.currentActivity?.intent
    val result = Arguments.createMap().apply {
      // -1 means no restart type, either because there is no activity or because restartApp did
      // not start it.
      putInt("restartType", intent?.getIntExtra(KEY_RESTART_TYPE, -1) ?: -1)
      putBoolean(
        "hasOverlayPermission",
        intent?.getBooleanExtra(BootCompletedReceiver.KEY_HAS_OVERLAY_PERMISSION, false) ?: false
      )
      putString("source", intent?.getStringExtra(BootCompletedReceiver.KEY_BOOT_SOURCE))
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun getStartupStatus(promise: Promise) {
    val receipt = AutoLaunchStore.bootReceipt(reactApplicationContext)
    val config = AutoLaunchStore.read(reactApplicationContext)
    // AppInitializer returns the already-initialized AutoLaunch instance instead of building a new
    // one.
    val uiWatchdog = AppInitializer.getInstance(reactApplicationContext)
      .initializeComponent(AutoLaunchInitializer::class.java).uiWatchdog
    promise.resolve(Arguments.createMap().apply {
      // With no boot receipt, both times are null and bootOutcome is "notObserved".
      receipt?.let { putDouble("bootAttemptAt", it.attemptedAt.toDouble()) } ?: putNull("bootAttemptAt")
      receipt?.resumedAt?.let { putDouble("bootResumedAt", it.toDouble()) }
        ?: putNull("bootResumedAt")
      putString("bootOutcome", receipt?.outcome ?: "notObserved")
      // The watchdog only counts when it is both configured and enabled.
      putBoolean("watchdogEnabled", config.configured && config.enabled)
      putBoolean(
        "watchdogArmed",
        uiWatchdog.armed && config.configured && config.enabled
      )
    })
  }

  @ReactMethod
  fun setAutoLaunchAlarm(enabled: Boolean, intervalMs: Double, promise: Promise) {
    try {
      // Record the runtime tick before the alarm configuration changes.
      AutoLaunchAlarm.noteRuntimeTick(reactApplicationContext)
      // JavaScript sends numbers as Double; toLong truncates, so 60000.9 becomes 60000 ms.
      val applied = AutoLaunchAlarm.apply(reactApplicationContext, enabled, intervalMs.toLong())
      // Let the UI watchdog pick up the new configuration.
      AppInitializer.getInstance(reactApplicationContext)
        .initializeComponent(AutoLaunchInitializer::class.java)
        .uiWatchdog.configurationChanged()
      // The watchdog is notified before the promise resolves, so it already has the new
      // configuration when JavaScript continues.
      promise.resolve(applied)
    } catch (error: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun noteAutoLaunchTick() {
    try {
      AutoLaunchAlarm.noteRuntimeTick(reactApplicationContext)
    } catch (error: Exception) {}
  }

  /**
   * Drains the native auto-launch events recorded by AutoLaunchStore and returns them as
   * {at, outcome} entries.
   */
  @ReactMethod
  fun drainAutoLaunchEvents(promise: Promise) {
    val result = Arguments.createArray()
    try {
      val events = AutoLaunchStore.drain(reactApplicationContext)
      // Entries that are not JSON objects are skipped; optLong and optString supply defaults for
      // missing fields.
      for (index in 0 until events.length()) {
        val event = events.optJSONObject(index) ?: continue
        result.pushMap(Arguments.createMap().apply {
          putDouble("at", event.optLong("at").toDouble())
          putString("outcome", event.optString("outcome"))
        })
      }
    } catch (error: Exception) {}
    // Always resolves an array; if draining fails partway, the entries pushed so far are still
    // returned.
    promise.resolve(result)
  }

  @ReactMethod
  fun getNetworkInfo(promise: Promise) {
    var macAddress: String? = null
    var ipAddress: String? = null

    try {
      // The first up, non-loopback interface with a hardware address supplies the MAC, and the
      // first with a non-loopback IPv4 address supplies the IP, so the two can come from different
      // interfaces.
      for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (iface.isLoopback || !iface.isUp) continue

        if (macAddress == null) {
          val mac = iface.hardwareAddress
          if (mac != null && mac.isNotEmpty()) {
            // Each byte becomes two uppercase hex digits: bytes 0x0A and 0xB3 give "0A:B3".
            macAddress = mac.joinToString(":") { "%02X".format(Locale.US, it) }
          }
        }

        if (ipAddress == null) {
          for (addr in Collections.list(iface.inetAddresses)) {
            if (!addr.isLoopbackAddress) {
              val hostAddress = addr.hostAddress ?: continue
              // Only IPv4 addresses are reported.
              if (hostAddress.indexOf(':') >= 0) continue
              ipAddress = hostAddress.substringBefore('%')
              break
            }
          }
        }

        // Stops scanning once both values are found; an exception keeps whatever was found before
        // it.
        if (ipAddress != null && macAddress != null) break
      }
    } catch (e: Exception) {
    }

    promise.resolve(Arguments.createMap().apply {
      putString("ipAddress", ipAddress)
      putString("macAddress", macAddress)
    })
  }

  @ReactMethod
  fun surveyNetwork(promise: Promise) {
    // The survey runs on IO; any failure resolves null.
    scope.launch {
      // The try sits inside the IO block, so only the survey's own failures become null, while
      // cancellation still propagates.
      val survey = withContext(Dispatchers.IO) {
        try {
          NetworkSurvey(reactApplicationContext).read()
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (_: Exception) {
          null
        }
      }
      promise.resolve(survey?.let { Arguments.makeNativeMap(it) })
    }
  }

  @ReactMethod
  fun probeHosts(targets: ReadableArray, promise: Promise) {
    // Targets are parsed on the calling thread before the coroutine starts, and results are
    // converted with toMap into a native array.
    val parsed = HostProbeTarget.listFrom(targets)
    scope.launch {
      val results = HostProber().probe(parsed)
      promise.resolve(Arguments.makeNativeArray(results.map { it.toMap() }))
    }
  }

  companion object {
    const val NAME = "DeviceModule"
    /**
     * Used both when restartApp writes the extra and when getLaunchInfo reads it.
     */
    const val KEY_RESTART_TYPE = "KEY_RESTART_TYPE"

    private const val NTP_HOST = "time.google.com"
    private const val NTP_PORT = 123
    /**
     * Socket timeout for one receive, kept below NTP_ABANDON_MS.
     */
    private const val NTP_TIMEOUT_MS = 10000
    /**
     * A request and reply are both the 48-byte NTP header with no extensions.
     */
    private const val NTP_PACKET_SIZE = 48
    private const val NTP_CLIENT_MODE_HEADER: Byte = 0x1B // leap 0, version 3, client
    private const val NTP_EPOCH_OFFSET_SECONDS = 2208988800L // seconds between 1900 and 1970
    // Byte offsets of the server receive and transmit timestamps within the 48-byte NTP packet.
    private const val RECEIVE_TIME_OFFSET = 32
    private const val TRANSMIT_TIME_OFFSET = 40
    // Overall bound on a network time request, above the socket timeout.
    private const val NTP_ABANDON_MS = 12_000L
    // Byte offset of the originate timestamp within the NTP packet.
    private const val ORIGINATE_TIME_OFFSET = 24
    // Overall bound on a su reboot request.
    private const val REBOOT_ABANDON_MS = 8_000L
    /**
     * Entries end with a slash because isRooted appends "su" directly.
     */
    private val SU_PATHS = arrayOf(
      "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
      "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"
    )
  }
}
