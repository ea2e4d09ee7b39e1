package com.solsabex.android.updater.domain.model

/**
 * What a session outcome means, as pure data.
 */
data class OutcomeHandling(
    val reaction: InstallReaction,
    val status: UpdateStatus?,
    val failure: UpdateFailure?,
    val release: Release?,
)
