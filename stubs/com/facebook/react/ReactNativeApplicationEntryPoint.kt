/*
 * Stand-in for React Native's entry point, which loads the native runtime. Here it only records
 * that the runtime was loaded; DefaultReactHost refuses to build a host before that.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded: Boolean = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
