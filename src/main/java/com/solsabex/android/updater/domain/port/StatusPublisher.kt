/*
 * Port receiving each UpdateStatus value to publish.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.UpdateStatus

fun interface StatusPublisher {
    fun publish(status: UpdateStatus)
}
