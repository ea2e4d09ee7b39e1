/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext: the app context seen by
 * native modules, with the current activity, the modules by name and the JavaScript modules.
 * Calls to JavaScript modules (device events) are recorded in jsCalls, in order, as the JavaScript
 * side would receive them.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivityValue: Activity? = null
  @Volatile var active: Boolean = true
  var moduleSource: (String) -> NativeModule? = { null }

  /** Each call made to a JavaScript module: module, method and arguments. */
  val jsCalls = CopyOnWriteArrayList<JSCall>()

  data class JSCall(val module: String, val method: String, val args: List<Any?>)

  val currentActivity: Activity?
    get() = currentActivityValue

  fun hasActiveReactInstance(): Boolean = active

  fun isBridgeless(): Boolean = true

  fun getNativeModule(moduleName: String): NativeModule? = moduleSource(moduleName)

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        "toString" -> jsInterface.simpleName
        else -> {
          jsCalls.add(JSCall(jsInterface.simpleName, method.name, args?.toList().orEmpty()))
          null
        }
      }
    }
  )
}

class ReactApplicationContext(context: Context) : ReactContext(context)
