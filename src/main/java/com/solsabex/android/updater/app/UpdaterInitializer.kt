/*
 * Run by androidx.startup at process start, this builds the shared graph and starts the
 * coordinator.
 */
package com.solsabex.android.updater.app

import android.content.Context

import androidx.startup.Initializer

/**
 * Builds the composition root at process start and starts the update coordinator.
 */
class UpdaterInitializer : Initializer<Updater> {

    override fun create(context: Context): Updater {
        val updater = Updater.get(context)
        updater.coordinator.start()
        return updater
    }

    /**
     * With no dependencies, this initializer does not wait on any other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
