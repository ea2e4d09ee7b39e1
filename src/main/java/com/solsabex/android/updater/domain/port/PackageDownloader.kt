/*
 * Port that downloads a Release into a PackageFile with progress callbacks. Per its doc,
 * purge(null) keeps nothing and drops every staged package.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Release

interface PackageDownloader {
    suspend fun download(release: Release, progress: DownloadProgress): PackageFile

    /** Removes staged packages except [keep]. */
    fun purge(keep: Release?)
}
