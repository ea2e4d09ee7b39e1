/*
 * Stand-in for React Native's ReactApplication (the host runtime, which no registry serves here):
 * the application hands the runtime its ReactHost.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw RuntimeException("ReactNativeHost is not used in the New Architecture")

  val reactHost: ReactHost?
    get() = null
}
