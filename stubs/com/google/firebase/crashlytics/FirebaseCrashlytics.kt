/*
 * Stand-in for Firebase Crashlytics, which is not served here: recorded exceptions go to the log
 * under the tag FirebaseCrashlytics instead of to Firebase.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
  fun recordException(throwable: Throwable) {
    Log.w(TAG, "non-fatal exception recorded", throwable)
  }

  companion object {
    private const val TAG = "FirebaseCrashlytics"
    private val instance = FirebaseCrashlytics()

    @JvmStatic
    fun getInstance(): FirebaseCrashlytics = instance
  }
}
