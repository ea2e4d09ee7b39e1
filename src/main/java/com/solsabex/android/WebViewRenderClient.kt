/*
 * Render-process client for the app's WebViews: an unresponsive renderer is terminated so the
 * WebView can recover instead of hanging the UI.
 */
package com.solsabex.android

import android.webkit.WebView
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient

class WebViewRenderClient : WebViewRenderProcessClient() {
  override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
    renderer?.terminate()
  }

  override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) = Unit
}
