/*
 * Callback that PackageDownloader.download receives to report received byte counts.
 */
package com.solsabex.android.updater.domain.port

fun interface DownloadProgress {
    fun onProgress(receivedBytes: Long)
}
