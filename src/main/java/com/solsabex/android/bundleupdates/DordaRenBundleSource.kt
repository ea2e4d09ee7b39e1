/*
 * Implements BundleSource by delegating to DordaRen, which supplies the JS bundle path and
 * receives the ReactHost once it is built.
 */
package com.solsabex.android.bundleupdates

import android.content.Context
import com.facebook.react.ReactHost
import com.solsabex.android.bundlesource.BundleSource
import com.dordaren.DordaRen

/**
 * [BundleSource] backed by DordaRen.
 */
class DordaRenBundleSource : BundleSource {
    override fun jsBundleFile(context: Context): String? = DordaRen.getJSBundleFile(context)

    override fun attach(reactHost: ReactHost) {
        DordaRen.setReactHost(reactHost)
    }
}
