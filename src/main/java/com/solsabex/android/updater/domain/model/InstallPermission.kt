package com.solsabex.android.updater.domain.model

/** Whether this device may currently install update packages. */
enum class InstallPermission {

    /** Installing is allowed right now. */
    GRANTED,

    /** Installing is not allowed right now. */
    DENIED,

    /** Not applicable on this device; there is nothing to configure. */
    NOT_APPLICABLE,
}
