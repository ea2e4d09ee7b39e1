/*
 * Startup initializer that builds AutoLaunch from the application and the shared AppScope, then
 * tries to restore its saved state before returning it.
 */
package com.solsabex.android.init

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.Initializer
import com.solsabex.android.AppScope
import com.solsabex.android.AutoLaunch

/**
 * Starts [AutoLaunch] when the process starts, AFTER [AppScopeInitializer] and
 * [ProcessLifecycleInitializer].
 */
class AutoLaunchInitializer : Initializer<AutoLaunch> {
    override fun create(context: Context): AutoLaunch {
        val app = context.applicationContext as Application
        // Androidx startup caches each initializer's result, so this returns the AppScope already
        // created rather than a second one.
        val scope: AppScope = AppInitializer.getInstance(app).initializeComponent(AppScopeInitializer::class.java)
        val autoLaunch = AutoLaunch(app, scope)
        // A failed restore is ignored: the instance is returned all the same.
        runCatching { autoLaunch.restore() }
        return autoLaunch
    }

    /**
     * Declaring both dependencies makes startup run them first, so the process lifecycle and the
     * scope exist when create runs.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            ProcessLifecycleInitializer::class.java,
            AppScopeInitializer::class.java,
        )
}
