package com.solsabex.android.updater.domain.model

/**
 * One failed step — the stage that failed, the reason, and a free-text
 * detail. [UpdateException] carries it.
 */
data class UpdateFailure(
    val stage: UpdateStage,
    val reason: FailureReason,
    val detail: String = "",
)
