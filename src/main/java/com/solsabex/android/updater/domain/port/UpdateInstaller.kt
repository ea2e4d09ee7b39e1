/*
 * Port over install sessions. prepare stages a package and returns a session id, and commit,
 * abandon and isActive act on that id. abandonOthers abandons every session except an optional one
 * to keep.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.InstallMode
import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.UpdateException

interface UpdateInstaller {
    /** Stages the package into an install session and returns its id. */
    @Throws(UpdateException::class)
    fun prepare(file: PackageFile, mode: InstallMode): Int

    @Throws(UpdateException::class)
    fun commit(sessionId: Int)

    fun abandon(sessionId: Int)

    /** Abandons every session except [keep]. */
    fun abandonOthers(keep: Int?)

    fun isActive(sessionId: Int): Boolean
}
