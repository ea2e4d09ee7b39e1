/*
 * The kinds of error event that the daily allowance counts separately.
 */
package com.solsabex.android

enum class SentryEventKind { FATAL, ANR, ERROR }
