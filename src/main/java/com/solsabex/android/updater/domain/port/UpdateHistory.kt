/*
 * Port for update history: last check time, last completed update and a waiting version, each read
 * back as nullable.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.CompletedUpdate

interface UpdateHistory {
    fun lastCheckedAt(): Long?

    fun lastCompleted(): CompletedUpdate?

    fun waitingVersion(): AppVersion?

    fun recordCheck(at: Long)

    fun recordCompleted(update: CompletedUpdate)

    fun recordWaiting(version: AppVersion?)
}
