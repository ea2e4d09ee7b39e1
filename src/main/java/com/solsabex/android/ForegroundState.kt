/*
 * Tracks whether any activity of the process is in the foreground, from the process lifecycle.
 * Until attach has added its observer on the main thread, the state is unknown.
 */
package com.solsabex.android

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

class ForegroundState {
  @Volatile private var attached = false
  @Volatile private var foreground = false

  private val observer = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> foreground = true
      Lifecycle.Event.ON_STOP -> foreground = false
      else -> Unit
    }
  }

  fun attach() {
    if (Looper.myLooper() == Looper.getMainLooper()) observe() else Handler(Looper.getMainLooper()).post(::observe)
  }

  private fun observe() {
    if (attached) return
    ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    attached = true
  }

  fun isAttached(): Boolean = attached

  fun isForeground(): Boolean = foreground
}
