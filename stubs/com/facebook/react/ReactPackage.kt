/*
 * Stand-in for React Native's ReactPackage and BaseReactPackage: a package creates native modules
 * by name, and a BaseReactPackage also lists the names it serves.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

interface ReactPackage {
  fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}

abstract class BaseReactPackage : ReactPackage {
  abstract override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}
