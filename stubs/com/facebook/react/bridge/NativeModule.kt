/*
 * Stand-in for React Native's NativeModule, ReactContextBaseJavaModule and @ReactMethod: a module
 * has a name, is initialized once after creation and invalidated with its host. JavaScript calls
 * the methods marked @ReactMethod.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext = reactContext

  override fun initialize() = Unit

  override fun invalidate() = Unit

  open fun getConstants(): Map<String, Any>? = null
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

/** The JavaScript side's answer to one call. */
interface Promise {
  fun resolve(value: Any?)
}
