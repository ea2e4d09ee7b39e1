package com.solsabex.android.updater.domain.model

/** What reconciliation says to do about the pending install it just examined. */
enum class InstallReaction {

    /** Nothing to react to. */
    NONE,

    /** The user still owes an action, so rebuild the install prompt. */
    PROMPT,

    /** The attempt is over without replacing anything; clear everything. */
    ABANDON,
}
