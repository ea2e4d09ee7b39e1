/*
 * Port that suspends to fetch the list of offered releases.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.Release

interface ReleaseFeed {
    suspend fun offers(): List<Release>
}
