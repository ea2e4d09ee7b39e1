package com.solsabex.testing

import java.security.Permission

/**
 * Turns System.exit into a SecurityException naming the status while [block] runs. Outside the
 * app's package, so Robolectric does not instrument it.
 */
fun exitsBlocked(block: () -> Unit) {
  System.setSecurityManager(ExitTrap)
  try { block() } finally { System.setSecurityManager(null) }
}

private object ExitTrap : SecurityManager() {
  override fun checkPermission(perm: Permission) {}
  override fun checkExit(status: Int) = throw SecurityException("exit $status")
}
