/*
 * Reads the free bytes of a folder's filesystem through StatFs and turns any failure into UNKNOWN.
 */
package com.solsabex.android.updater.data.download

import android.os.StatFs
import java.io.File

/** Knows how much room there is, so a download that cannot finish does not start. */
internal class StorageSpace {

   /**
    * runCatching turns any StatFs error into UNKNOWN.
    */
   fun availableBytes(directory: File): Long = runCatching { StatFs(directory.path).availableBytes }
      .getOrDefault(UNKNOWN)

   companion object {
      /** Space could not be read. The download then goes ahead without the check. */
      const val UNKNOWN = -1L
   }
}
