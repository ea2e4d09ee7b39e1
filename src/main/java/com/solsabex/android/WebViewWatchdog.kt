/*
 * Attaches one shared render-process client to WebViews found by walking Activity view trees, but
 * only when all three renderer features are supported. Each resume sweeps that decor view at once
 * and, the first time per Activity, adds a layout listener that reschedules a delayed sweep of the
 * last resumed decor view. The guarded map stops repeat registration, and the watched map pairs
 * each Activity with its listener so destroy can remove it.
 */
package com.solsabex.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.WeakHashMap

/**
 * Registers [WebViewRenderClient] on every [WebView] in the resumed Activity's
 * view tree.
 *
 * The decor view is swept when an Activity resumes. While it is attached, a
 * debounced GlobalLayoutListener sweeps the most recently resumed decor view
 * again, so WebViews inflated later are picked up as well.
 */
class WebViewWatchdog(private val application: Application) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let WebViews and Activities be collected; a WebView enters this map only after a
     * successful registration.
     */
    private val guarded = WeakHashMap<WebView, Boolean>()
    private val watched = WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>()
    /**
     * The delayed sweep walks this view, not the one whose layout fired; pause and destroy leave
     * it as is.
     */
    private var current: View? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending sweep before a new one is
     * posted.
     */
    private val sweep = Runnable { installEverywhere() }

    fun start() {
        // Without the features no callbacks are registered and nothing is ever swept.
        if (supported) application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        val decor = activity.window?.decorView ?: return
        current = decor
        install(decor)
        // A repeat resume of the same Activity still gets the immediate sweep above but no second
        // listener.
        if (watched.containsKey(activity)) return
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            handler.removeCallbacks(sweep)
            handler.postDelayed(sweep, SWEEP_DEBOUNCE_MS)
        }
        watched[activity] = listener
        decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {
        val listener = watched.remove(activity) ?: return
        val decor = activity.window?.decorView ?: return
        val observer = decor.viewTreeObserver
        // A dead observer can't be changed, so removal is skipped then.
        if (observer != null && observer.isAlive) observer.removeOnGlobalLayoutListener(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private fun installEverywhere() {
        current?.let(::install)
    }

    /**
     * Depth-first walk that stops at a WebView without visiting its children.
     */
    private fun install(root: View) {
        if (root is WebView) {
            guard(root)
            return
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) install(root.getChildAt(index))
        }
    }

    private fun guard(webView: WebView) {
        if (guarded.containsKey(webView)) return
        val installed = runCatching {
            WebViewCompat.setWebViewRenderProcessClient(webView, client)
        }.isSuccess
        // Only mark webviews that successfully registered the client, so a failed
        // registration is retried on the next sweep.
        if (installed) guarded[webView] = true
    }

    /**
     * Lazy, so the feature checks run once, on the first start call.
     */
    private val supported: Boolean by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)
    }

    private val client = WebViewRenderClient()

    companion object {
        /**
         * How long a decor view's layout must stay quiet before sweeping; each
         * GlobalLayout cancels the pending sweep.
         */
        private const val SWEEP_DEBOUNCE_MS = 500L
    }
}
