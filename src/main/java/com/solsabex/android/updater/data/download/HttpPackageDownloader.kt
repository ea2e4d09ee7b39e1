/*
 * Fetches a release's package over HTTP into one folder, resumes from a kept part file, and
 * renames it to its final name once its length matches the release size. download moves the
 * blocking fetch onto the IO dispatcher. fetch purges files of other releases, returns early when
 * a finished file exists, checks free space and then calls transfer, which asks for a byte range
 * when part of the file is already there. Files are named by the release's SHA-256 hex plus .part
 * or .apk, and purge uses that prefix to tell which files belong to the kept release. Each failure
 * reaches callers as an UpdateException in the download stage.
 */
package com.solsabex.android.updater.data.download

import com.solsabex.android.updater.data.http.HttpConnector
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Release
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.port.DownloadProgress
import com.solsabex.android.updater.domain.port.PackageDownloader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Downloads the package into a folder of its own.
 *
 * When a transfer stops, the part file is kept and the next transfer carries on from it.
 */
internal class HttpPackageDownloader(
   private val directory: File,
   private val http: HttpConnector,
   private val storage: StorageSpace
) : PackageDownloader {

   /**
    * runInterruptible lets cancelling the coroutine interrupt the blocking reads inside fetch.
    */
   override suspend fun download(
      release: Release,
      progress: DownloadProgress
   ): PackageFile = runInterruptible(Dispatchers.IO) { fetch(release, progress) }

   /** Removes every downloaded file but those of [keep], or all of them when there is none to keep. */
   @Synchronized
   override fun purge(keep: Release?) {
      // listFiles gives null when the folder is missing or unreadable, and then nothing is
      // deleted.
      directory.listFiles()?.forEach { file ->
         if (keep != null && file.name.startsWith(keep.sha256.hex)) return@forEach
         file.delete()
      }
   }

   private fun fetch(
      release: Release,
      progress: DownloadProgress
   ): PackageFile {
      if (!directory.isDirectory && !directory.mkdirs()) {
         throw failure(FailureReason.DOWNLOAD_FAILED, "cannot create the download folder")
      }
      // Clearing other releases first means their files don't use the room that ensureSpace
      // measures.
      purge(keep = release)

      val target = File(directory, release.sha256.hex + APK)
      // A missing file has length 0, so a nonzero release matches here only when a complete file
      // of the expected size is present.
      if (target.length() == release.bytes) {
         progress.onProgress(release.bytes)
         return PackageFile(target.path, target.length())
      }
      // A target of the wrong size is dropped so that the rename at the end can take its name.
      target.delete()

      val partial = File(directory, release.sha256.hex + PART)
      // A part file longer than the release cannot be finished, so the transfer starts over from
      // byte zero.
      if (partial.length() > release.bytes) partial.delete()

      if (partial.length() < release.bytes) {
         // Only the missing bytes are counted. For example, with 30 MB of a 100 MB release on
         // disk, 70 MB remain and ensureSpace asks for 210 MB.
         val remaining = release.bytes - partial.length()
         ensureSpace(remaining)
         transfer(release, partial, progress)
      }

      // If the part file was already complete, transfer was skipped and this leads straight to the
      // rename.
      if (partial.length() != release.bytes) {
         throw failure(
            FailureReason.SIZE_MISMATCH,
            "received ${partial.length()} of ${release.bytes} bytes"
         )
      }
      if (!partial.renameTo(target)) {
         throw failure(FailureReason.DOWNLOAD_FAILED, "cannot keep the download")
      }
      return PackageFile(target.path, target.length())
   }

   private fun transfer(release: Release, partial: File, progress: DownloadProgress) {
      val offset = partial.length()
      val connection = try {
         http.open(
            release.url,
            if (offset > 0) mapOf("Range" to "bytes=$offset-") else emptyMap()
         )
      } catch (failed: IOException) {
         throw failure(FailureReason.DOWNLOAD_FAILED, failed.javaClass.simpleName, failed)
      }
      try {
         val status = connection.responseCode
         // A 200 reply carries the whole file, so the part file is overwritten from the start
         // rather than appended to.
         val resumed = when (status) {
            HttpURLConnection.HTTP_OK -> false
            HttpURLConnection.HTTP_PARTIAL ->
               if (resumes(connection, offset)) true
               else restart(partial, "the server resumed at another byte")
            HTTP_RANGE_NOT_SATISFIABLE ->
               // the part file is no longer one this release can finish
               restart(partial, "HTTP $status")
            else                     -> throw failure(
               FailureReason.DOWNLOAD_FAILED,
               "HTTP $status"
            )
         }

         // On resume, counting starts at the offset so that progress and the size check cover the
         // whole file.
         var received = if (resumed) offset else 0L
         var reported = received
         progress.onProgress(received)

         connection.inputStream.use { input ->
            FileOutputStream(partial, resumed).use { output ->
               val buffer = ByteArray(BUFFER)
               while (true) {
                  val read = input.read(buffer)
                  if (read < 0) break
                  received += read
                  // The check runs before writing, so surplus bytes never reach the part file.
                  if (received > release.bytes) {
                     throw failure(
                        FailureReason.SIZE_MISMATCH,
                        "the server sent more than ${release.bytes} bytes"
                     )
                  }
                  output.write(buffer, 0, read)
                  // Progress is reported about once every 512 KiB rather than after every 64 KiB
                  // read.
                  if (received - reported >= REPORT_EVERY) {
                     reported = received
                     progress.onProgress(received)
                  }
               }
               // sync forces the bytes to the device before the length is trusted and the file
               // renamed.
               output.fd.sync()
            }
         }
         progress.onProgress(received)
      } catch (failed: IOException) {
         // the part file survives; whatever arrived is kept for the next attempt
         throw failure(FailureReason.DOWNLOAD_FAILED, failed.javaClass.simpleName, failed)
      } finally {
         // Runs on success and on every throw, including those from restart.
         connection.disconnect()
      }
   }

   /** Whether the server resumed at the byte that was asked for. */
   private fun resumes(connection: HttpURLConnection, offset: Long): Boolean {
      val header = connection.getHeaderField("Content-Range") ?: return false
      // For example, offset 1000 needs a header starting "bytes 1000-", such as "bytes
      // 1000-4999/5000".
      return header.trim().startsWith("bytes $offset-")
   }

   private fun restart(partial: File, reason: String): Nothing {
      partial.delete()
      throw failure(FailureReason.DOWNLOAD_FAILED, reason)
   }

   private fun ensureSpace(needed: Long) {
      val available = storage.availableBytes(directory)
      val required = needed * SPACE_FACTOR
      // When space is UNKNOWN, the check is skipped instead of failing.
      if (available != StorageSpace.UNKNOWN && available < required) {
         throw failure(
            FailureReason.INSUFFICIENT_STORAGE,
            "${available / MEGABYTE} MB free, ${required / MEGABYTE} MB needed"
         )
      }
   }

   private fun failure(
      reason: FailureReason,
      detail: String,
      cause: Throwable? = null
   ) =
      UpdateException(UpdateStage.DOWNLOAD, reason, detail, cause)

   private companion object {
      const val PART = ".part"
      const val APK = ".apk"
      const val BUFFER = 64 * 1024
      const val REPORT_EVERY = 512 * 1024L
      const val MEGABYTE = 1024 * 1024L
      // Free space must be three times the bytes still to fetch.
      const val SPACE_FACTOR = 3L
      const val HTTP_RANGE_NOT_SATISFIABLE = 416
   }
}
