/*
 * Classifies failed update attempts by stage: feed, download, content checks and installation. The
 * rejectsRelease flag records whether the failure also condemns that exact release; it defaults to
 * false.
 */
package com.solsabex.android.updater.domain.model

/** Why an attempt failed. Some reasons also reject the release itself. */
enum class FailureReason(val rejectsRelease: Boolean = false) {
    // Does not reject the release.
    NO_RELEASE,
    FEED_UNREACHABLE,
    FEED_INVALID,
    DOWNLOAD_FAILED,
    INSUFFICIENT_STORAGE,
    SIZE_MISMATCH,
    CHECKSUM_MISMATCH,

    // Content safety — rejects this exact release.
    NOT_AN_APK(rejectsRelease = true),
    WRONG_PACKAGE(rejectsRelease = true),
    VERSION_MISMATCH(rejectsRelease = true),
    SIGNATURE_MISMATCH(rejectsRelease = true),

    // Installation.
    INSTALL_BLOCKED,
    INSTALL_ABORTED,
    /**
     * This is the only installation reason that rejects the release, because the others keep the
     * default false.
     */
    INSTALL_INCOMPATIBLE(rejectsRelease = true),
    INSTALL_FAILED,
    INSTALL_INTERRUPTED,

    UNEXPECTED,
}
