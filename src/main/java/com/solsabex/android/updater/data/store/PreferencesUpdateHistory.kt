/*
 * Stores three independent history values in preferences, each under its own key: a check
 * timestamp, a JSON-encoded waiting version and a JSON-encoded completion record. The two records
 * are decoded through JournalCodec, so corrupt text reads as null.
 */
package com.solsabex.android.updater.data.store

import android.content.SharedPreferences
import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.port.UpdateHistory

/**
 * Update history backed by preferences: last check time, the version waiting to be installed,
 * and the last completed update.
 *
 * The completion record commits synchronously; the other values are applied asynchronously.
 */
class PreferencesUpdateHistory(
    private val preferences: SharedPreferences,
    private val codec: JournalCodec,
) : UpdateHistory {

    /**
     * A stored value of 0 or below, including the 0 default for an absent key, reads as no check,
     * so a check recorded at 0 looks like none.
     */
    @Synchronized
    override fun lastCheckedAt(): Long? = preferences.getLong(CHECKED_AT, 0L).takeIf { it > 0 }

    @Synchronized
    override fun recordCheck(at: Long) {
        // apply updates the in-memory preferences at once, so later reads see the value before it
        // reaches disk.
        preferences.edit().putLong(CHECKED_AT, at).apply()
    }

    @Synchronized
    override fun waitingVersion(): AppVersion? = codec.decodeVersion(preferences.getString(WAITING, null))

    /**
     * Passing null removes the key, after which waitingVersion returns null.
     */
    @Synchronized
    override fun recordWaiting(version: AppVersion?) {
        preferences.edit().also { editor ->
            if (version == null) editor.remove(WAITING) else editor.putString(WAITING, codec.encodeVersion(version))
        }.apply()
    }

    @Synchronized
    override fun lastCompleted(): CompletedUpdate? = codec.decodeCompleted(preferences.getString(COMPLETED, null))

    @Synchronized
    override fun recordCompleted(update: CompletedUpdate) {
        preferences.edit().putString(COMPLETED, codec.encodeCompleted(update)).commit()
    }

    companion object {
        private const val CHECKED_AT = "last_checked_at"
        private const val WAITING = "waiting_update_version"
        private const val COMPLETED = "last_completed_update"
    }
}
