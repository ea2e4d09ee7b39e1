/*
 * Stand-in for React Native's ReactHost: it owns one ReactApplicationContext, creates the native
 * modules of its packages on first use by name, follows the host activity and runs the
 * before-destroy listeners when it is destroyed.
 */
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit)

  fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit)

  fun destroy(reason: String, ex: Exception?)
}

class ReactHostImpl internal constructor(
  private val context: ReactApplicationContext,
  private val packages: List<ReactPackage>,
  val jsBundleFilePath: String?,
) : ReactHost {
  private val modules = LinkedHashMap<String, NativeModule>()
  private val beforeDestroyListeners = mutableListOf<() -> Unit>()

  init {
    context.moduleSource = ::module
  }

  override val currentReactContext: ReactContext?
    get() = context.takeIf { it.hasActiveReactInstance() }

  @Synchronized
  private fun module(name: String): NativeModule? {
    modules[name]?.let { return it }
    for (reactPackage in packages) {
      if (reactPackage is BaseReactPackage &&
        name !in reactPackage.getReactModuleInfoProvider().getReactModuleInfos()
      ) continue
      val module = reactPackage.getModule(name, context) ?: continue
      modules[name] = module
      module.initialize()
      return module
    }
    return null
  }

  override fun onHostResume(activity: Activity?) {
    context.currentActivityValue = activity
  }

  override fun onHostPause(activity: Activity?) = Unit

  override fun onHostDestroy(activity: Activity?) {
    if (context.currentActivityValue === activity) context.currentActivityValue = null
  }

  @Synchronized
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.add(onBeforeDestroy)
  }

  @Synchronized
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.remove(onBeforeDestroy)
  }

  /**
   * Unlike React Native's ReactHost, which tears down asynchronously and returns a task, this
   * ignores reason and ex and, on the calling thread, runs the listeners, invalidates the created
   * modules and deactivates the context.
   */
  override fun destroy(reason: String, ex: Exception?) {
    val listeners = synchronized(this) { beforeDestroyListeners.toList() }
    listeners.forEach { it() }
    val created = synchronized(this) { modules.values.toList().also { modules.clear() } }
    created.forEach { it.invalidate() }
    context.active = false
  }
}
