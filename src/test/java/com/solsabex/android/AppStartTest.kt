/*
 * Checks that starting MainActivity brings up the React host with the app's native modules and
 * mounts the "fwtv" root component. It also checks that the bundle library's gate sees the started
 * activity. InitializationProvider is set up before the activity is built, and the test ends by
 * stopping the activity so the gate can report it as no longer started.
 */
package com.solsabex.android

import androidx.startup.InitializationProvider
import com.dordaren.DordaRen
import com.dordaren.hasReactRootView
import com.dordaren.hasStartedActivity
import com.dordaren.isActivityStarted
import com.dordaren.watchGlobalLayout
import com.facebook.react.ReactRootView
import com.facebook.react.modules.network.NetworkingModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsTheReactHostWithTheAppModulesAndTheBundleSource() {
    // The platform creates the app's content providers at process start; Robolectric does not.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // setup() drives the activity through create, start and resume, so the React context already
    // holds it as its current activity.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    val context = host.currentReactContext!!
    listOf("DeviceModule", "SentryAccount", "AppUpdater").forEach { assertNotNull(it, context.getNativeModule(it)) }
    assertSame(activity, context.currentActivity)
    assertSame(host, DordaRen.reactHost)
    // The React root is expected as the first child of the content view.
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("fwtv", root.moduleName)
    // Pins the ping interval of the HTTP client that NetworkingModule creates at 15 seconds.
    assertEquals(15_000, NetworkingModule.createClient().pingIntervalMillis)

    // The bundle library's gate sees the started activity with its React root and its layouts.
    assertTrue(isActivityStarted(activity))
    assertTrue(hasReactRootView(activity))
    assertTrue(hasStartedActivity())
    var layouts = 0
    // The watcher is removed before the second dispatch, so a count of 1 proves unwatch detached
    // it; a count of 2 would mean the listener stayed attached.
    val unwatch = watchGlobalLayout(activity) { layouts++ }
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    unwatch()
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    assertEquals(1, layouts)
    controller.pause().stop()
    assertFalse(isActivityStarted(activity))
  }
}
