package com.solsabex.testing

import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's device can't map a file into memory the way the framework's APK signature check
 * does; reading every file as an incremental one lets that check go through plain reads instead.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class IncrementalFileShadow {
  companion object {
    @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
  }
}
