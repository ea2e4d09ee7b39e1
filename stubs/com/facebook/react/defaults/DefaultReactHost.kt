/*
 * Stand-in for React Native's DefaultReactHost: builds the host over the given packages and
 * bundle file once the runtime has been loaded.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactHostImpl
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String? = null,
    useDevSupport: Boolean = false,
  ): ReactHost {
    check(ReactNativeApplicationEntryPoint.loaded) { "loadReactNative was not called" }
    return ReactHostImpl(ReactApplicationContext(context.applicationContext), packageList, jsBundleFilePath)
  }
}
