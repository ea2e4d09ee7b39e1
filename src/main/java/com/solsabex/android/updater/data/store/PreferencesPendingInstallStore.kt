/*
 * Keeps the single in-progress install record under one preference key, encoding it through
 * JournalCodec on write and decoding it on read, so a corrupt entry reads as null. All three
 * methods are synchronized on this instance.
 */
package com.solsabex.android.updater.data.store

import android.content.SharedPreferences
import com.solsabex.android.updater.domain.model.PendingInstall
import com.solsabex.android.updater.domain.port.PendingInstallStore
import org.json.JSONException

/**
 * Journal of the install currently in progress, stored as JSON in preferences.
 *
 * Writes and clears commit synchronously.
 */
class PreferencesPendingInstallStore(
    private val preferences: SharedPreferences,
    private val codec: JournalCodec,
) : PendingInstallStore {

    @Synchronized
    override fun read(): PendingInstall? = codec.decodePending(preferences.getString(KEY, null))

    @Synchronized
    @Throws(JSONException::class)
    override fun write(pending: PendingInstall) {
        // commit blocks until the value is written, so the record is stored before the caller
        // continues.
        preferences.edit().putString(KEY, codec.encodePending(pending)).commit()
    }

    @Synchronized
    override fun clear() {
        preferences.edit().remove(KEY).commit()
    }

    companion object {
        private const val KEY = "pending_install"
    }
}
