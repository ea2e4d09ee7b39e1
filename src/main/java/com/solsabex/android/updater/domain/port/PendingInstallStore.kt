/*
 * Port for the pending-install record. InstallUpdate writes it before commit, and other use cases
 * read and clear it.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.PendingInstall
import org.json.JSONException

interface PendingInstallStore {
    fun read(): PendingInstall?

    @Throws(JSONException::class)
    fun write(pending: PendingInstall)

    fun clear()
}
