/*
 * The app's Home Button accessibility service. When connected it records the grant through
 * HomeButtonSupport. When the home screen comes to the front after the player was shown, it brings
 * MainActivity back, unless HomeLauncher reports the Home Button suspended.
 */
package com.solsabex.android

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent

class FwHomeButtonService : AccessibilityService() {

  override fun onServiceConnected() {
    super.onServiceConnected()
    instance = this
    HomeButtonSupport.connected(this)
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
    val shown = event.packageName?.toString() ?: return
    if (shown == packageName || shown != homePackage()) return
    // Only a home screen that replaced the player brings it back.
    if (!playerShown) return
    playerShown = false
    if (HomeLauncher.homeButtonSuspended(this)) return
    runCatching {
      startActivity(
        Intent(this, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
      )
    }
  }

  override fun onInterrupt() = Unit

  override fun onDestroy() {
    if (instance === this) instance = null
    super.onDestroy()
  }

  private fun homePackage(): String? = packageManager.resolveActivity(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
    PackageManager.MATCH_DEFAULT_ONLY,
  )?.activityInfo?.packageName

  companion object {
    @Volatile private var instance: FwHomeButtonService? = null
    @Volatile private var playerShown = false

    fun isActive(context: Context): Boolean = instance != null

    /** MainActivity resumed: a later home screen takes the user away from the player. */
    fun playerResumed() {
      playerShown = true
    }

    /** Opts out of the Home Button and turns the running service off. */
    fun disable(activity: Activity): Boolean {
      val optedOut = HomeButtonSupport.optOut(activity)
      instance?.disableSelf()
      instance = null
      return optedOut
    }
  }
}
