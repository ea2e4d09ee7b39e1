/*
 * Port receiving each UpdateStatus value to publish.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.UpdateStatus

interface StatusPublisher {
    fun publish(status: UpdateStatus)
}
