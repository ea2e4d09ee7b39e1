/*
 * Names the two reasons the updater reports itself disabled.
 */
package com.solsabex.android.updater.domain.model

enum class DisabledReason { NOT_CONFIGURED, STORE_INSTALL }
