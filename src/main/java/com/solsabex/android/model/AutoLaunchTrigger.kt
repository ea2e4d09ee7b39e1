/*
 * Two triggers for an auto-launch: an alarm or screen-on.
 */
package com.solsabex.android.model

enum class AutoLaunchTrigger { ALARM, SCREEN_ON }
