/*
 * Port reading the InstalledApp, whose version the use cases compare with release versions.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.InstalledApp

interface InstalledAppSource {
    fun read(): InstalledApp
}
