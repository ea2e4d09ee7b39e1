/*
 * Stand-in for React Native's generated autolinking list. No outside package is linked here, so
 * the list starts empty and the app adds its own.
 */
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf()
}
