package com.solsabex.android.updater.domain.policy

import com.solsabex.android.updater.domain.model.FloorChoice
import com.solsabex.android.updater.domain.model.Release

class FloorPolicy {

    // Newest release this SDK can run, plus the newer release needing the lowest SDK above it.
    fun choose(offers: List<Release>, sdk: Int): FloorChoice {
        // E.g. sdk 26 with releases (code 3, minSdk 21) and (code 5, minSdk 28) gives ceiling 3
        // and floor 5. With no ceiling, every release the SDK can't run is a candidate. On equal
        // minSdk, the descending order lets the highest code win.
        val byCode = offers.sortedByDescending { it.version.code }
        val ceiling = byCode.firstOrNull { it.minSdk <= sdk }
        val realFloor = byCode
            .filter { it.minSdk > sdk && (ceiling == null || it.version.isNewerThan(ceiling.version)) }
            .minByOrNull { it.minSdk }
        return FloorChoice(ceiling, realFloor)
    }
}
