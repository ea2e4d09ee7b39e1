/*
 * Port computing a Sha256 for a PackageFile. Its @Throws list makes UpdateException and
 * NoSuchAlgorithmException checked exceptions for Java callers.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.PackageFile
import com.solsabex.android.updater.domain.model.Sha256
import com.solsabex.android.updater.domain.model.UpdateException
import java.security.NoSuchAlgorithmException

interface IntegrityVerifier {
    @Throws(UpdateException::class, NoSuchAlgorithmException::class)
    fun sha256(file: PackageFile): Sha256
}
