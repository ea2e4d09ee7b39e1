/*
 * Stand-in for the DordaRen over-the-air bundle library, which is not served here. It serves the
 * newest downloaded JavaScript bundle under the app's files dir (any .bundle file below files/DordaRen) and
 * keeps the React host it is handed.
 */
package com.dordaren

import android.content.Context
import com.facebook.react.ReactHost
import java.io.File

object DordaRen {
  private const val DIRECTORY = "DordaRen"

  @Volatile
  var reactHost: ReactHost? = null
    private set

  @JvmStatic
  fun getJSBundleFile(context: Context): String? =
    File(context.filesDir, DIRECTORY).walkTopDown()
      .filter { it.isFile && it.name.endsWith(".bundle") }
      .maxByOrNull { it.lastModified() }
      ?.absolutePath

  @JvmStatic
  fun setReactHost(host: ReactHost) {
    reactHost = host
  }
}
