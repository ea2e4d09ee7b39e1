/*
 * Pure Home Button rules: which resolved home activity the Home Button can work with, and when an
 * enabled service counts as a new grant.
 */
package com.solsabex.android

object HomeButtonPolicy {
  /** The system chooser answers when no default home is set; the Home Button cannot follow it. */
  private const val CHOOSER = "com.android.internal.app.ResolverActivity"

  fun supports(packageName: String?, className: String?): Boolean =
    !packageName.isNullOrEmpty() && !className.isNullOrEmpty() && className != CHOOSER

  /** A service that was off and is now on was granted again, which ends an opt-out. */
  fun isNewGrant(previous: Boolean, enabled: Boolean): Boolean = !previous && enabled
}
