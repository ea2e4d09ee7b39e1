package com.solsabex.android.updater.domain.model

/** The verdict: take the offer, turn it away, or note that we're current. */
enum class ReleaseDecision { UP_TO_DATE, REJECTED, AVAILABLE }
