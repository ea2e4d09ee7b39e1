/*
 * Stand-in for React Native's UiThreadUtil: posts work to the main looper.
 */
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    handler.post(runnable)
  }
}
