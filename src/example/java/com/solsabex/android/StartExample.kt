package com.solsabex.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.solsabex.android.init.AppScopeInitializer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.solsabex.testing.exitsBlocked
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: launches MainApplication and MainActivity as the platform would and plays the
 * JavaScript side. Each line of standard input is `Module.method` followed by the method's
 * arguments as JSON values separated by commas, e.g. `SentryAccount.adopt {"dsn":"..."}`.
 * The method is called on the module found by name in the real React host; what its promise
 * resolves and every event emitted are printed. Some lines play the device and its user instead:
 * `wait <ms>` lets the device clock run (alarms and delayed work fire),
 * `broadcast <action> {"extra":value}` sends a broadcast as the system or another app would (a
 * number is an Int extra, a string such as "120000L" a Long one),
 * `home` is the user pressing Home (MainActivity paused and stopped, the launcher shown), `back`
 * the user coming back to MainActivity,
 * `enableHomeButton` the user turning the Home Button accessibility service on, `allowOverlay` the user
 * granting the overlay permission in the settings and `trimMemory <level>` the system asking
 * MainActivity to trim memory, `crash` a thread dying of an exception and `coroutineCrash` a
 * coroutine of the app scope failing. Activity starts, toasts, MainActivity finishing, exceptions
 * recorded for Crashlytics and the Sentry events admitted today are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val lines = System.`in`.bufferedReader().readLines()
    // Alarms fire as the device clock passes them (`wait`). Robolectric's wall clock is its
    // uptime, which would put the boot at 0 ms, the value AutoLaunchStore reads as "no marker";
    // a second of deep sleep since boot moves it off 0.
    ShadowAlarmManager.setAutoSchedule(true)
    ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(1))
    // The device has its launcher and Settings before the app starts.
    setUpDevice()
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    // With -Dstart.update=true the start serves target/update.apk as the updater's feed.
    if (System.getProperty("start.update") == "true") serveUpdate()
    val context = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!
    println("started: component fwtv shown")
    var printed = settle(context, 0, 500) { false }
    lines.asSequence().map(String::trim).filter(String::isNotEmpty).forEach { line ->
      val call = line.substringBefore(' ')
      if (call in listOf("wait", "broadcast", "home", "allowOverlay", "trimMemory", "crash", "coroutineCrash", "enableHomeButton", "back")) {
        println("> $line")
        if (call == "enableHomeButton") {
          homeButton = enableHomeButton()
        } else if (call == "crash") {
          // What the runtime does when a thread dies of an exception; the app then ends its process.
          try {
            exitsBlocked {
              Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("crash from the start"))
            }
          } catch (e: SecurityException) {
            println("process ${e.message}")
          }
        } else if (call == "coroutineCrash") {
          AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(AppScopeInitializer::class.java).child()
            .launch { throw IllegalStateException("coroutine crash from the start") }
          Thread.sleep(500)
        } else if (call == "trimMemory") {
          // The app ends its process here; the start reports the exit and goes on.
          try {
            exitsBlocked { activity.get().onTrimMemory(line.substringAfter(' ').toInt()) }
          } catch (e: SecurityException) {
            println("process ${e.message}")
          }
        } else if (call == "back") {
          if (!shown) activity.restart().resume().windowFocusChanged(true)
          shown = true
        } else if (call == "home") {
          if (shown) activity.pause().stop()
          shown = false
          // The launcher's window comes to the front, which the accessibility service sees.
          homeButton?.let(::showLauncher)
        } else if (call == "allowOverlay") {
          ShadowSettings.setCanDrawOverlays(true)
        } else if (call == "wait") {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(line.substringAfter(' ').toLong()))
        } else {
          val words = line.split(' ', limit = 3)
          val extras = JSONObject(words.getOrElse(2) { "{}" })
          context.sendBroadcast(Intent(words[1]).apply {
            extras.keys().forEach { key ->
              when (val value = extras.get(key)) {
                is Number -> putExtra(key, value.toInt())
                is String -> if (value.matches(LONG)) putExtra(key, value.dropLast(1).toLong()) else putExtra(key, value)
                is Boolean -> putExtra(key, value)
              }
            }
          })
        }
        printed = settle(context, printed, 1_000) { false }
        return@forEach
      }
      val module = context.getNativeModule(call.substringBefore('.'))
      val method = module?.javaClass?.methods?.firstOrNull {
        it.name == call.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
      }
      if (method == null) {
        println("$call: no such module method")
        return@forEach
      }
      val json = JSONArray("[" + line.substringAfter(' ', "") + "]")
      var answer: Any? = NONE
      val args = method.parameterTypes.mapIndexed { i, type ->
        when {
          type == Promise::class.java -> object : Promise {
            override fun resolve(value: Any?) { answer = value }
          }
          else -> convert(json.get(i), type)
        }
      }
      println("> $line")
      try {
        method.invoke(module, *args.toTypedArray())
      } catch (e: java.lang.reflect.InvocationTargetException) {
        println("$call threw ${e.targetException}")
      }
      val hasPromise = Promise::class.java in method.parameterTypes
      printed = settle(context, printed, if (hasPromise) 30_000 else 1_000) { hasPromise && answer !== NONE }
      if (hasPromise) println(if (answer === NONE) "$call: no answer" else "$call resolved ${show(answer)}")
    }
  }

  /**
   * Runs the main looper until [done] or [millis] of real time pass, printing each new event.
   * Counted in sleeps: the app's package runs on Robolectric's clock, which stands still here.
   */
  private fun settle(context: ReactContext, from: Int, millis: Long, done: () -> Boolean): Int {
    var rounds = millis / 20
    var printed = from
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach {
        println("activity started ${it.component?.shortClassName ?: it.action} ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) } ?: ""}")
      }
      ShadowLog.getLogsForTag("FirebaseCrashlytics").drop(crashlyticsLogs).forEach {
        println("crashlytics recorded ${it.throwable}")
        crashlyticsLogs++
      }
      SentryAccountStore(RuntimeEnvironment.getApplication()).readCounts(TODAY.format(Date())).takeIf { it != sentryCounts }?.let {
        println("sentry admitted today: $it")
        sentryCounts = it
      }
      if (ShadowToast.shownToastCount() > toasts) println("toast ${ShadowToast.getTextOfLatestToast()}")
      toasts = ShadowToast.shownToastCount()
      if (!finished && activity.get().isFinishing) println("MainActivity finishing").also { finished = true }
      while (printed < context.jsCalls.size) {
        val event = context.jsCalls[printed++]
        println("event ${event.args.joinToString(" ") { show(it) }}")
      }
      if (done() || --rounds < 0) return printed
      Thread.sleep(20)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == JSONObject.NULL -> null
    type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, Any?>)
    type == ReadableArray::class.java -> Arguments.makeNativeArray(plain(value) as List<*>)
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Long::class.javaPrimitiveType -> (value as Number).toLong()
    type == Float::class.javaPrimitiveType -> (value as Number).toFloat()
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    else -> value
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  private fun show(value: Any?): String = when (value) {
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    else -> JSONObject.wrap(value)?.toString() ?: "null"
  }

  private lateinit var activity: ActivityController<MainActivity>
  private var toasts = 0
  private var crashlyticsLogs = 0
  private var sentryCounts: SentryDailyCounts? = null
  private var finished = false

  private var homeButton: FwHomeButtonService? = null
  private var shown = true

  private companion object {
    val LONG = Regex("-?[0-9]+L")
    val TODAY = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val NONE = Any()
  }
}
