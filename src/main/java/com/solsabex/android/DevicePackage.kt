/*
 * Registers the app's own native modules, DeviceModule and SentryAccount, with React Native.
 */
package com.solsabex.android

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Each module name in this class appears twice, in getModule and in the info provider, and the two
 * places must stay in step.
 */
class DevicePackage : BaseReactPackage() {
  /**
   * The name React Native asks for is matched against each module's NAME constant, and a new
   * module is built on each call; any other name yields null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      DeviceModule.NAME -> DeviceModule(reactContext)
      SentryAccountModule.NAME -> SentryAccountModule(reactContext)
      else -> null
    }

  /**
   * Both entries are registered under their NAME constants with every boolean flag of
   * ReactModuleInfo set to false.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    listOf(DeviceModule::class.java to DeviceModule.NAME, SentryAccountModule::class.java to SentryAccountModule.NAME)
      .associate { (type, name) -> name to ReactModuleInfo(name, type.name, false, false, false, false) }
  }
}
