/*
 * Decides whether the app process or one activity counts as started, using the AndroidX lifecycle
 * where there is one and the decor view's window state otherwise. Also checks whether a
 * ReactRootView exists anywhere in an activity's view tree. watchGlobalLayout lets callers re-run
 * these checks on layout or focus changes, and the cleanup it returns must be called to detach its
 * listeners.
 */
package com.dordaren

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.ReactRootView

/**
 * Returns `true` when the process is at least STARTED
 * (i.e. some activity in this process has `onStart` not yet followed by `onStop`).
 * Any failure while reading the process lifecycle yields `false`.
 */
fun hasStartedActivity(): Boolean =
  runCatching {
    ProcessLifecycleOwner
      .get()
      .lifecycle.currentState
      .isAtLeast(Lifecycle.State.STARTED)
  }.getOrDefault(false)

/**
 * Returns `true` when [activity] is neither finishing nor destroyed and its lifecycle
 * is at least STARTED. Activities that are not a [LifecycleOwner] are checked with
 * [windowShown] instead.
 */
fun isActivityStarted(
  activity: Activity,
  windowShown: (Activity) -> Boolean = ::isWindowShown,
): Boolean {
  // Checked before the lifecycle because a finishing activity can still report STARTED while it
  // pauses.
  if (activity.isFinishing || activity.isDestroyed) return false
  // Callers can pass their own window check in place of isWindowShown.
  val owner = activity as? LifecycleOwner ?: return windowShown(activity)
  return runCatching {
    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
  }.getOrDefault(false)
}

internal fun isWindowShown(activity: Activity): Boolean {
  // peekDecorView returns null when the decor has not been created yet, so an activity with no
  // view yet counts as not shown and no decor is forced into existence.
  val decor = activity.window?.peekDecorView() ?: return false
  // An attached decor whose window is hidden still yields false.
  return decor.isAttachedToWindow && decor.windowVisibility == View.VISIBLE
}

internal fun hasReactRootView(activity: Activity): Boolean {
  val decor = activity.window?.peekDecorView() ?: return false
  return containsReactRootView(decor)
}

/**
 * Depth-first walk of the whole subtree that stops at the first ReactRootView found; an empty tree
 * yields false.
 */
private fun containsReactRootView(view: View): Boolean {
  if (view is ReactRootView) return true
  if (view is ViewGroup) {
    for (i in 0 until view.childCount) {
      if (containsReactRootView(view.getChildAt(i))) return true
    }
  }
  return false
}

/**
 * Registers [onLayout] on the decor view of [activity] for two signals:
 *  - `OnGlobalLayoutListener`: fires whenever the view tree's layout changes.
 *  - `OnWindowFocusChangeListener`: fires whenever the activity window gains or loses
 *    focus.
 *
 * Returns a cleanup that removes both listeners, ignoring any failure while doing so.
 * If the activity has no window, nothing is registered and the cleanup does nothing.
 */
internal fun watchGlobalLayout(
  activity: Activity,
  onLayout: () -> Unit,
): () -> Unit {
  // Unlike the peek calls above, decorView creates the decor if it is missing, so the no-op
  // cleanup is returned only when there is no window.
  val decor = activity.window?.decorView ?: return {}
  val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { onLayout() }
  val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { onLayout() }
  decor.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
  decor.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)
  return {
    runCatching { decor.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener) }
    runCatching { decor.viewTreeObserver.removeOnWindowFocusChangeListener(windowFocusListener) }
  }
}
