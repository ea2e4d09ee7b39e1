/*
 * Wraps PackageDownloader.download as a use case. It passes the release and progress callback
 * through unchanged and returns the downloaded PackageFile.
 */
package com.solsabex.android.updater.domain.usecase

import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.port.DownloadProgress
import com.solsabex.android.updater.domain.port.PackageDownloader

class DownloadUpdate(
    private val downloader: PackageDownloader,
) {
    suspend operator fun invoke(release: Release, progress: DownloadProgress): PackageFile =
        downloader.download(release, progress)
}
