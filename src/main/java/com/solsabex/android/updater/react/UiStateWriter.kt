/*
 * Converts an updater UI state into a React Native WritableMap for JavaScript, with one key per
 * state field. write drives the whole conversion. Nullable fields go through small put helpers
 * that write an explicit JS null instead of leaving the key out. Nested records become child maps,
 * and enum names pass through wire to become camelCase strings. Long and other numeric values are
 * written with putDouble, so JS receives plain numbers.
 */
package com.solsabex.android.updater.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.solsabex.android.updater.domain.model.AndroidRequirement
import com.solsabex.android.updater.domain.model.AppVersion
import com.solsabex.android.updater.domain.model.CompletedUpdate
import com.solsabex.android.updater.domain.model.UpdateFailure
import com.solsabex.android.updater.presentation.UpdaterUiState
import java.util.Locale

/**
 * Turns [UpdaterUiState] into the map sent to JS.
 *
 * Enum values are emitted in `camelCase`.
 */
class UiStateWriter {

    /**
     * Every key is written on every call, even when its value is null, so the JS object always has
     * the same set of keys.
     */
    fun write(state: UpdaterUiState): WritableMap = Arguments.createMap().apply {
        putString("phase", wire(state.phase.name))
        // installedVersion is never null here and goes straight to a child map; availableVersion
        // below is nullable, so it goes through putVersion.
        putMap("installedVersion", version(state.installedVersion))

        putVersion("availableVersion", state.availableVersion)
        // A nullable progress value is widened to Long and then written as a double, so 42 arrives
        // as 42 and a missing value as null.
        putNumber("progress", state.progressPercent?.toLong())

        putString("installMode", wire(state.installMode.name))
        putString("installPermission", wire(state.installPermission.name))
        putBoolean("unattendedAfterGrant", state.unattendedAfterGrant)
        putBoolean("relaunchAllowed", state.relaunchAllowed)

        putBoolean("canRequestInstallPermission", state.canRequestInstallPermission)

        putBoolean("canCheckNow", state.canCheckNow)
        putBoolean("canInstallNow", state.canInstallNow)

        putNumber("lastCheckedAt", state.lastCheckedAt)
        putFailure(state.failure)
        putNumber("retryAt", state.retryAt)
        // The reason name is converted only when a reason is present; otherwise putText writes
        // null.
        putText("disabledReason", state.disabledReason?.name?.let(::wire))

        putUpdate(state.lastUpdate)
        putRequirement(state.newerNeedsAndroid)
    }

    private fun WritableMap.putVersion(key: String, value: AppVersion?) {
        if (value == null) putNull(key) else putMap(key, version(value))
    }

    private fun WritableMap.putNumber(key: String, value: Long?) {
        // Null becomes an explicit JS null rather than a missing key.
        if (value == null) putNull(key) else putDouble(key, value.toDouble())
    }

    private fun WritableMap.putText(key: String, value: String?) {
        if (value == null) putNull(key) else putString(key, value)
    }

    /**
     * A present failure becomes a child map: stage and reason are camelCased enum names, and
     * detail is passed through unchanged.
     */
    private fun WritableMap.putFailure(failure: UpdateFailure?) {
        if (failure == null) {
            putNull("failure")
            return
        }
        putMap("failure", Arguments.createMap().apply {
            putString("stage", wire(failure.stage.name))
            putString("reason", wire(failure.reason.name))
            // putString on a WritableMap accepts null, so a missing detail is written as JS null.
            putString("detail", failure.detail)
        })
    }

    /**
     * Writes a completed update as from and to version maps, its timestamp as a number, and the
     * operatorRequested flag.
     */
    private fun WritableMap.putUpdate(update: CompletedUpdate?) {
        if (update == null) {
            putNull("lastUpdate")
            return
        }
        putMap("lastUpdate", Arguments.createMap().apply {
            putMap("from", version(update.from))
            putMap("to", version(update.to))
            putDouble("at", update.at.toDouble())
            putBoolean("operatorRequested", update.operatorRequested)
        })
    }

    private fun WritableMap.putRequirement(requirement: AndroidRequirement?) {
        if (requirement == null) {
            putNull("newerNeedsAndroid")
            return
        }
        putMap("newerNeedsAndroid", Arguments.createMap().apply {
            putMap("version", version(requirement.version))
            // minSdk is written as a number beside the version that requires it.
            putDouble("minSdk", requirement.minSdk.toDouble())
        })
    }

    /**
     * Every version, wherever it appears, has the same shape: { name, code }, with code written as
     * a double.
     */
    private fun version(value: AppVersion): WritableMap = Arguments.createMap().apply {
        putString("name", value.name)
        putDouble("code", value.code.toDouble())
    }

    /**
     * UPDATE_AVAILABLE -> updateAvailable, IDLE -> idle.
     */
    private fun wire(name: String): String = name.lowercase(Locale.ROOT)
        .split('_')
        .mapIndexed { i, word -> if (i == 0 || word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1) }
        .joinToString("")
}
