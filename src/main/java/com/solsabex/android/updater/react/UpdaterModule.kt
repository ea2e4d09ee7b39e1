/*
 * Exposes the updater to JavaScript as the native module named AppUpdater. On initialize it starts
 * one coroutine that collects the view model's state flow. That coroutine sends each value,
 * serialized by UiStateWriter, as an AppUpdaterState device event; invalidate cancels its scope,
 * which ends the collection. Commands from JS are forwarded to the view model, and getState gives
 * JS the current snapshot on request, separate from events.
 */
package com.solsabex.android.updater.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solsabex.android.updater.presentation.UpdaterUiState
import com.solsabex.android.updater.presentation.UpdaterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Event wiring only. Decides nothing.
 *
 * Every `@ReactMethod` is a one-line delegate to [UpdaterViewModel]; every
 * state change is sent to JS as [EVENT].
 */
class UpdaterModule(
    reactContext: ReactApplicationContext,
    private val viewModel: UpdaterViewModel,
    private val writer: UiStateWriter,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope lives until
     * invalidate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun getName(): String = NAME

    /**
     * One-shot, on module init - NOT per listener.
     */
    override fun initialize() {
        super.initialize()
        scope.launch {
            // The collector runs until invalidate cancels the scope or the flow completes.
            viewModel.state.collect { state -> emit(state) }
        }
    }

    override fun invalidate() {
        // Cancelling first stops the collector, so no further emit calls are made for this module.
        scope.cancel()
        super.invalidate()
    }

    @ReactMethod
    fun getState(promise: Promise) {
        try {
            // Any exception thrown while taking or serializing the snapshot resolves the promise
            // with null instead of rejecting it, so JS must handle a null state.
            promise.resolve(writer.write(viewModel.snapshot()))
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun checkNow() {
        viewModel.checkNow()
    }

    @ReactMethod
    fun installNow() {
        viewModel.installNow()
    }

    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        // Resolves with whatever the view model returns; this module does not inspect the result.
        promise.resolve(viewModel.openInstallPermissionSettings())
    }

    @ReactMethod
    fun releaseDeviceOwnership(promise: Promise) {
        promise.resolve(viewModel.releaseDeviceOwnership())
    }

    internal fun emit(state: UpdaterUiState) {
        // Without an active React instance the state is dropped, not queued.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT, writer.write(state))
        } catch (e: Throwable) {
            // Failures to emit are ignored; the next change emits again.
        }
    }

    // Required by NativeEventEmitter.
    @ReactMethod
    fun addListener(eventName: String) = Unit

    /**
     * Both listener hooks do nothing; events are sent whether or not JS has registered listeners.
     */
    @ReactMethod
    fun removeListeners(count: Int) = Unit

    companion object {
        /**
         * NAME is also the key that UpdaterReactPackage matches in getModule and registers in its
         * module info.
         */
        const val NAME: String = "AppUpdater"
        const val EVENT: String = "AppUpdaterState"
    }
}
