/*
 * Exposes one UI state, built by passing the coordinator's update status and a snapshot of the
 * device environment through the mapper. The environment is read from five ports into a
 * MutableStateFlow. It is re-read on demand, when the status changes kind, and after releasing
 * device ownership. User actions go to the coordinator or to the permission and ownership ports.
 */
package com.solsabex.android.updater.presentation

import com.solsabex.android.updater.domain.port.DeviceOwnership
import com.solsabex.android.updater.domain.port.InstallCapabilitiesSource
import com.solsabex.android.updater.domain.port.InstallPermissionSettings
import com.solsabex.android.updater.domain.port.InstalledAppSource
import com.solsabex.android.updater.domain.port.UpdateHistory
import com.solsabex.android.updater.domain.service.UpdateCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class UpdaterViewModel(
    private val coordinator: UpdateCoordinator,
    private val installedApp: InstalledAppSource,
    private val capabilities: InstallCapabilitiesSource,
    private val history: UpdateHistory,
    private val permissionSettings: InstallPermissionSettings,
    private val ownership: DeviceOwnership,
    private val mapper: UpdaterUiStateMapper,
    scope: CoroutineScope,
) {
    /**
     * Read at construction, so the first state already holds a real environment.
     */
    private val environment = MutableStateFlow(readEnvironment())

    val state: StateFlow<UpdaterUiState> = combine(coordinator.status, environment) { value, env ->
        mapper.map(value, env)
    }.stateIn(scope, SharingStarted.Eagerly, mapper.map(coordinator.status.value, environment.value))

    init {
        // Re-read the environment whenever the status changes to a different kind, skipping the initial one.
        scope.launch {
            // Comparing classes means two statuses of the same type with different data trigger no
            // refresh.
            coordinator.status.map { it.javaClass }.distinctUntilChanged().drop(1).collect { refresh() }
        }
    }

    fun snapshot(): UpdaterUiState {
        refresh()
        // Mapped directly rather than read from state, which may not yet reflect the refresh just
        // done.
        return mapper.map(coordinator.status.value, environment.value)
    }
    fun refresh() { environment.value = readEnvironment() }
    fun checkNow() { coordinator.checkNow() }
    fun installNow() { coordinator.installNow() }
    fun openInstallPermissionSettings(): Boolean = permissionSettings.open()
    /**
     * The refresh runs whether release returns true or false.
     */
    fun releaseDeviceOwnership(): Boolean = ownership.release().also { refresh() }

    private fun readEnvironment() = UpdaterEnvironment(
        installedApp.read(),
        capabilities.read(),
        permissionSettings.available(),
        history.lastCheckedAt(),
        history.lastCompleted(),
    )
}
