/*
 * Boots the app's React Native runtime. onCreate runs one-time setup only in the main, non-Phoenix
 * process: crash handler, Sentry, the screen-on relaunch hook, the HTTP ping setting, and then
 * loadReactNative. The React host is built lazily on first access. It combines the autolinked
 * packages, DevicePackage and any ServiceLoader-registered packages with an optional BundleSource
 * found the same way. The bundle source supplies the JS bundle path before the host exists and
 * receives the host right after it is created.
 */
package com.solsabex.android

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.network.NetworkingModule
import com.solsabex.android.bundlesource.BundleSource
import com.jakewharton.processphoenix.ProcessPhoenix
import java.util.ServiceLoader
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  // Optional bundle source: the first implementation found by ServiceLoader, or null when
  // none is on the classpath, in which case the host runs the APK's bundled assets.
  private val bundleSource: BundleSource? by lazy {
    ServiceLoader.load(BundleSource::class.java, MainApplication::class.java.classLoader)
      .firstOrNull()
  }

  /**
   * Built once, on first access. Reading bundleSource here also triggers its own lazy
   * ServiceLoader lookup, so both lookups happen at that point rather than in onCreate.
   */
  override val reactHost: ReactHost by lazy {
    // Keep the app's generated autolinked packages and add this app's local `DevicePackage`.
    val packages: MutableList<ReactPackage> = PackageList(this).packages
    // Order in the list is autolinked packages first, then DevicePackage, then any
    // ServiceLoader-found packages appended after them.
    packages.add(DevicePackage())
    // Also add packages registered via ServiceLoader
    // (META-INF/services/com.facebook.react.ReactPackage).
    ServiceLoader.load(ReactPackage::class.java, MainApplication::class.java.classLoader)
      .forEach(packages::add)
    // Dev support is always off here. The bundle file path comes from the bundle source and is
    // null when there is none.
    val host = DefaultReactHost.getDefaultReactHost(
      applicationContext,
      packageList = packages,
      jsBundleFilePath = bundleSource?.jsBundleFile(this),
      useDevSupport = false,
    )
    // Hand the host to the bundle source, if there is one.
    bundleSource?.attach(host)
    // attach runs only after the host exists, because it needs that host as its argument; the lazy
    // then returns the same host to every caller.
    host
  }

  override fun onCreate() {
    super.onCreate()
    // Early init runs only in the main process: not in the Process Phoenix respawn child,
    // nor in any other process that instantiates the Application.
    if (!ProcessPhoenix.isPhoenixProcess(this) && MainProcess.isCurrent(this)) {
      // Installed before Sentry starts, wrapping the previous default handler.
      Thread.setDefaultUncaughtExceptionHandler(
        CrashRelaunchHandler(this, Thread.getDefaultUncaughtExceptionHandler())
      )
      SentryStartup(this).start()
      ScreenOnRelaunch.register(this)
      // Every OkHttp client React Native builds pings every HTTP_PING_SECONDS.
      NetworkingModule.setCustomClientBuilder { builder ->
        builder.pingInterval(HTTP_PING_SECONDS, TimeUnit.SECONDS)
      }
      // The custom OkHttp builder is installed before React Native is loaded, so it is already set
      // when loading starts.
      ReactNativeApplicationEntryPoint.loadReactNative(this)
    }
  }

  companion object {
    /**
     * In seconds; passed to pingInterval with TimeUnit.SECONDS.
     */
    private const val HTTP_PING_SECONDS = 15L
  }
}
