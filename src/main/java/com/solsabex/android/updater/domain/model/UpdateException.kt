/*
 * Wraps an UpdateFailure as an exception. Its message joins stage, reason and detail, then trims,
 * so an empty detail adds no trailing space.
 */
package com.solsabex.android.updater.domain.model

/**
 * A step failed with a reason. The [failure] is the real answer; the message
 * is its stage, reason and detail joined.
 */
class UpdateException(val failure: UpdateFailure, cause: Throwable? = null) :
    Exception("${failure.stage} ${failure.reason} ${failure.detail}".trim(), cause) {

    /**
     * Builds the UpdateFailure from its parts; detail defaults to empty.
     */
    constructor(
        stage: UpdateStage,
        reason: FailureReason,
        detail: String = "",
        cause: Throwable? = null,
    ) : this(UpdateFailure(stage, reason, detail), cause)
}
