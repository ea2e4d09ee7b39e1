/*
 * Stand-in for React Native's ReactRootView: the view a component is rendered into. With no
 * JavaScript engine here, starting a component adds one surface view that stands for what it
 * renders.
 */
package com.facebook.react

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class ReactRootView(context: Context) : FrameLayout(context) {
  var moduleName: String? = null
    private set

  fun startReactApplication(reactHost: ReactHost, moduleName: String) {
    this.moduleName = moduleName
    addView(View(context).apply { tag = moduleName }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }
}
