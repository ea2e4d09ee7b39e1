/*
 * Port that reads a PackageFile and returns a PackageArchive for it.
 */
package com.solsabex.android.updater.domain.port

import com.solsabex.android.updater.domain.model.PackageArchive
import com.solsabex.android.updater.domain.model.PackageFile

interface PackageInspector {
    fun inspect(file: PackageFile): PackageArchive?
}
