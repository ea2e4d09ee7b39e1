/*
 * Androidx startup initializer that builds the shared AppScope around a new CoroutineCrashHandler.
 */
package com.solsabex.android.init

import android.content.Context
import androidx.startup.Initializer
import com.solsabex.android.AppScope
import com.solsabex.android.CoroutineCrashHandler

/**
 * Initializer that creates the shared [AppScope], with no dependencies.
 */
class AppScopeInitializer : Initializer<AppScope> {
    override fun create(context: Context): AppScope = AppScope(CoroutineCrashHandler())

    /**
     * No dependencies, so other initializers can depend on it.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
