/*
 * Hashes a package file by streaming it through SHA-256 in 64 KiB chunks, so the whole file is
 * never held in memory. A read failure becomes an UpdateException tagged with the verify stage.
 */
package com.solsabex.android.updater.data.download

import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Sha256
import com.solsabex.android.updater.domain.model.UpdateException
import com.solsabex.android.updater.domain.model.UpdateStage
import com.solsabex.android.updater.domain.port.IntegrityVerifier
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Computes the SHA-256 of a downloaded file.
 *
 * The digest is of the file that is on disk.
 */
internal class Sha256FileVerifier : IntegrityVerifier {

   override fun sha256(file: PackageFile): Sha256 {
      val digest = MessageDigest.getInstance("SHA-256")
      try {
         FileInputStream(file.path).use { input ->
            val buffer = ByteArray(BUFFER)
            while (true) {
               val read = input.read(buffer)
               if (read < 0) break
               // Only the bytes just read are fed in, because the rest of the buffer still holds
               // older data.
               digest.update(buffer, 0, read)
            }
         }
      } catch (failed: IOException) {
         throw UpdateException(
            UpdateStage.VERIFY, FailureReason.DOWNLOAD_FAILED,
            failed.javaClass.simpleName, cause = failed
         )
      }
      // digest() finishes the hash and resets the MessageDigest, which is local to this call.
      return Sha256.of(digest.digest())
   }

   private companion object {
      const val BUFFER = 64 * 1024
   }
}
