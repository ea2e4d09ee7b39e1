/*
 * Reads the baseline-profile verification result once per read call and maps its result code to a
 * short name. read is a suspend function: the blocking write runs on the IO dispatcher, and the
 * whole read is bounded by a 3-second timeout.
 */
package com.solsabex.android

import android.content.Context
import androidx.profileinstaller.ProfileVerifier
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
    0 -> "none"
    1 -> "compiled"
    2 -> "enqueued"
    3 -> "compiledStale"
    65_536 -> "unavailable"
    131_072 -> "unreadable"
    196_608 -> "unwritable"
    262_144 -> "unsupported"
    327_680 -> "notEmbedded"
    else -> "unknown"
  }

  companion object {
    private const val PROFILE_STATUS_TIMEOUT_MS = 3_000L
  }
}
