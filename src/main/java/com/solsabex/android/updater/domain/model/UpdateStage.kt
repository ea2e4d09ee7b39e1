package com.solsabex.android.updater.domain.model

/** A step of an update. */
enum class UpdateStage { CHECK, DOWNLOAD, VERIFY, INSTALL }
