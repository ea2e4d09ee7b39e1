/*
 * Registers the AppUpdater native module with React Native. getModule builds an UpdaterModule only
 * when asked for that name, and returns null for any other name. The module info declares it
 * lazily created, not eagerly initialized, and unable to override an existing module.
 */
package com.solsabex.android.updater.react

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.solsabex.android.updater.app.Updater

/**
 * Registers the module, built from the [Updater] graph.
 */
class UpdaterReactPackage : BaseReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == UpdaterModule.NAME) {
            // Each call constructs a new module and writer; the view model is whatever Updater.get
            // returns for this context.
            UpdaterModule(reactContext, Updater.get(reactContext).viewModel, UiStateWriter())
        } else {
            null
        }

    @Suppress("DEPRECATION")
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            UpdaterModule.NAME to ReactModuleInfo(
                /* name = */ UpdaterModule.NAME,
                /* className = */ UpdaterModule::class.java.name,
                /* canOverrideExistingModule = */ false,
                /* needsEagerInit = */ false,
                /* hasConstants = */ false,
                /* isCxxModule = */ false,
            ),
        )
    }
}
