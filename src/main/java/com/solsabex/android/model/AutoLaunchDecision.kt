/*
 * Lists the six auto-launch decision values, with no data or behaviour.
 */
package com.solsabex.android.model

enum class AutoLaunchDecision { FOREGROUND, PAUSED, UNSURE, RUNTIME_ALIVE, BLOCKED_OVERLAY, LAUNCH }
