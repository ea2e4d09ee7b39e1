/*
 * Reads the baseline-profile verification result once per read call and maps its result code to a
 * short name. read is a suspend function: the blocking write runs on the IO dispatcher, and the
 * whole read is bounded by a 3-second timeout.
 */
package com.solsabex.android

import android.content.Context
import androidx.profileinstaller.ProfileVerifier
import androidx.profileinstaller.ProfileVerifier.CompilationStatus
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// The baseline-profile install status of this app, from ProfileVerifier. A null result
// means it could not be read.
class ProfileStatus(private val context: Context) {

  suspend fun read(): String? {
    // Off the main thread and bounded by a timeout; any failure reads as null.
    return withTimeoutOrNull(PROFILE_STATUS_TIMEOUT_MS.milliseconds) {
      withContext(Dispatchers.IO) {
        runCatching {
          wire(ProfileVerifier.writeProfileVerification(context).profileInstallResultCode)
        }.getOrNull()
      }
    }
  }

  // Readable names for the profile install result codes.
  private fun wire(resultCode: Int): String = when (resultCode) {
    // Codes not listed here map to "unknown", so read returns null only on a timeout or a thrown
    // exception.
    CompilationStatus.RESULT_CODE_NO_PROFILE -> "none"
    CompilationStatus.RESULT_CODE_COMPILED_WITH_PROFILE -> "compiled"
    CompilationStatus.RESULT_CODE_PROFILE_ENQUEUED_FOR_COMPILATION -> "enqueued"
    CompilationStatus.RESULT_CODE_COMPILED_WITH_PROFILE_NON_MATCHING -> "compiledStale"
    CompilationStatus.RESULT_CODE_ERROR_PACKAGE_NAME_DOES_NOT_EXIST -> "unavailable"
    CompilationStatus.RESULT_CODE_ERROR_CACHE_FILE_EXISTS_BUT_CANNOT_BE_READ -> "unreadable"
    CompilationStatus.RESULT_CODE_ERROR_CANT_WRITE_PROFILE_VERIFICATION_RESULT_CACHE_FILE -> "unwritable"
    CompilationStatus.RESULT_CODE_ERROR_UNSUPPORTED_API_VERSION -> "unsupported"
    327_680 -> "notEmbedded"
    else -> "unknown"
  }

  companion object {
    private const val PROFILE_STATUS_TIMEOUT_MS = 3_000L
  }
}
