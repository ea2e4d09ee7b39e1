package com.solsabex.android.bundlesource

import android.content.Context
import com.facebook.react.ReactHost

/**
 * Resolves the JS bundle and attaches the `ReactHost` to the OTA mechanism the build uses.
 *
 *  - [jsBundleFile]: path of the JS bundle to load.
 *  - [attach]: wires the `ReactHost` once it is built.
 */
interface BundleSource {
    /** Path of the current JS bundle. */
    fun jsBundleFile(context: Context): String?

    /** Registers the [ReactHost] with the OTA mechanism. */
    fun attach(reactHost: ReactHost)
}
