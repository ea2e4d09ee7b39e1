package com.solsabex.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.startup.InitializationProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the app as the platform does: content providers, then MainActivity resumed. Once per test
 * class: each class runs in its own JVM, but the app's and androidx's singletons keep the first app.
 */
fun startApp(): ActivityController<MainActivity> {
  // Robolectric's wall clock is its uptime, which would put the boot at 0 ms, the value
  // AutoLaunchStore reads as "no marker"; a second of deep sleep moves it off 0.
  ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(1))
  Robolectric.setupContentProvider(InitializationProvider::class.java)
  return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
}

val reactContext: ReactContext
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!

val device: DeviceModule
  get() = reactContext.getNativeModule("DeviceModule") as DeviceModule

/** The activities the app asked to start since the last call. */
fun startedActivities(): List<Intent> =
  generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** Drains the auto-launch journal as JavaScript does. */
fun autoLaunchOutcomes(): List<Any?> =
  answer<ReadableArray> { device.drainAutoLaunchEvents(it) }!!.toArrayList().map { (it as Map<*, *>)["outcome"] }

/** Calls a promise method as JavaScript would and returns what it resolves. */
fun <T> answer(call: (Promise) -> Unit): T? {
  var value: Any? = null
  var answered = false
  call(object : Promise {
    override fun resolve(result: Any?) {
      value = result
      answered = true
    }
  })
  // Counted in real sleeps: the app's package runs on Robolectric's clock, which stands still here.
  repeat(3_000) {
    if (answered) return@repeat
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
  check(answered) { "no answer" }
  @Suppress("UNCHECKED_CAST")
  return value as T?
}

/** Lets the device clock run; alarms and delayed work due meanwhile fire. */
fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val LAUNCHER = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")

/**
 * The device's own storage (8 GB, half of it free) and apps: a launcher and a Settings app with
 * the screens the app opens.
 */
fun setUpDevice() {
  ShadowStatFs.registerStats("/", 2_097_152, 1_048_576, 1_048_576)
  val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
  val screens = mapOf(
    LAUNCHER to listOf(Intent.ACTION_MAIN),
    ComponentName("com.android.settings", "com.android.settings.Settings") to listOf(
      Settings.ACTION_SETTINGS, Settings.ACTION_HOME_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
      "android.settings.ACCESSIBILITY_DETAILS_SETTINGS", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Settings.ACTION_DATE_SETTINGS,
    ),
  )
  screens.forEach { (component, actions) ->
    packages.addActivityIfNotPresent(component)
    actions.forEach { action ->
      packages.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        if (component == LAUNCHER) addCategory(Intent.CATEGORY_HOME)
        if (action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) addDataScheme("package")
      })
    }
  }
}

/** The user turns the Home Button accessibility service on; the system binds and connects it. */
fun enableHomeButton(): FwHomeButtonService {
  val app = RuntimeEnvironment.getApplication()
  val service = ComponentName(app, FwHomeButtonService::class.java)
  Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service.flattenToString())
  return Robolectric.setupService(FwHomeButtonService::class.java).also {
    FwHomeButtonService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
  }
}

/** The launcher's window comes to the front, as the accessibility service sees it. */
fun showLauncher(service: FwHomeButtonService) = service.onAccessibilityEvent(
  AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = LAUNCHER.packageName },
)

/** The next build of the app, made by the build from src/test/resources/update. */
val UPDATE_APK = File("target/update.apk")

/** Serves the updater's feed (the manifest's FEED_URL) on this machine, listing [apk] with [sha256]. */
fun serveUpdate(apk: File = UPDATE_APK, sha256: String = sha256Of(apk)): HttpServer {
  val feed = """{"version":"1.1.0","buildNumber":2,"files":[{"name":"update.apk",""" +
    """"url":"http://127.0.0.1:8765/update.apk","bytes":${apk.length()},"sha256":"$sha256"}]}"""
  return HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
    createContext("/") { exchange ->
      val body = if (exchange.requestURI.path.endsWith(".json")) feed.toByteArray() else apk.readBytes()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
}

fun sha256Of(file: File): String =
  MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
