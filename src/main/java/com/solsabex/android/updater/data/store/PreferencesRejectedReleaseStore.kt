/*
 * Keeps a bounded map from release digest to the reason it was rejected, stored as one JSON string
 * under a single key. Each reject reads the whole map, updates it and writes it back, and
 * synchronization on the instance keeps those read-modify-write steps from interleaving.
 */
package com.solsabex.android.updater.data.store

import android.content.SharedPreferences
import com.solsabex.android.updater.domain.model.FailureReason
import com.solsabex.android.updater.domain.model.Sha256
import com.solsabex.android.updater.domain.port.RejectedReleaseStore

/**
 * Releases this installation has definitively rejected, keyed by digest.
 *
 * Writes commit synchronously. The limit keeps the newest verdicts, not the oldest.
 */
class PreferencesRejectedReleaseStore(
    private val preferences: SharedPreferences,
    private val codec: JournalCodec,
) : RejectedReleaseStore {

    @Synchronized
    override fun reasonFor(sha256: Sha256): FailureReason? = rejections()[sha256]

    @Synchronized
    override fun reject(sha256: Sha256, reason: FailureReason) {
        val updated = rejections().toMutableMap()
        updated.remove(sha256) // re-insert so a repeat moves to the newest position
        updated[sha256] = reason
        // The first key is the oldest entry: with 16 stored, a 17th reject grows the map to 17 and
        // one pass drops the first.
        while (updated.size > LIMIT) updated.remove(updated.keys.first())
        preferences.edit().putString(KEY, codec.encodeRejections(updated)).commit()
    }

    private fun rejections(): Map<Sha256, FailureReason> =
        codec.decodeRejections(preferences.getString(KEY, null))

    companion object {
        private const val KEY = "rejected_releases"
        private const val LIMIT = 16
    }
}
