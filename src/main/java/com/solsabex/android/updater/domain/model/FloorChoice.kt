package com.solsabex.android.updater.domain.model

/**
 * A pair of releases split by whether this device can install them.
 *
 * @param installable a release this device can install, if any.
 * @param blocked a release this device cannot install, if any.
 */
data class FloorChoice(val installable: Release?, val blocked: Release?)
