package com.solsabex.android.bundlesource

import android.content.Context
import com.facebook.react.ReactHost

/**
 * Résolution du bundle JS et attachement du `ReactHost` au mécanisme OTA utilisé par la build.
 *
 *  - [jsBundleFile] : chemin du bundle JS à charger.
 *  - [attach] : câble le `ReactHost` après construction.
 */
interface BundleSource {
    /** Chemin du bundle JS courant. */
    fun jsBundleFile(context: Context): String?

    /** Enregistre le [ReactHost] auprès du mécanisme OTA. */
    fun attach(reactHost: ReactHost)
}
