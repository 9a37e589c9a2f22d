package com.brivofen.ui.devices

import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.toAppError
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.data.devices.DeviceItem
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Drives the "My Devices" screen.
 */
class MyDevicesViewModel(
    private val devicesRepository: DevicesRepository,
) : StatefulViewModel<MyDevicesUiState>(MyDevicesUiState.Loading) {

    private var refreshJob: Job? = null

    /**
     * `TimeSource.Monotonic.ValueTimeMark` of when the most recent load began. Read by
     * [refreshUnlessStartedSince] to decide whether a reload may be skipped.
     */
    private var loadStartedAt: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Mark of when the most recently *completed* load succeeded. Read by [refreshIfStale] so only
     * a stale cache (older than [REFRESH_STALE_MARGIN]) triggers a real round trip.
     */
    private var lastLoadedAt: TimeSource.Monotonic.ValueTimeMark? = null

    /** (Re)fetches the device list. Safe to call repeatedly -- cancels any in-flight load. */
    fun refresh() {
        // Cancelling first keeps a slower earlier response from overwriting the result of this
        // newer load.
        refreshJob?.cancel()
        loadStartedAt = TimeSource.Monotonic.markNow()
        refreshJob = viewModelScope.launch {
            // Keeps the already shown list visible during a reload; only screens without content
            // fall back to Loading.
            update { current ->
                if (current is MyDevicesUiState.Content) current else MyDevicesUiState.Loading
            }
            devicesRepository.listDevices()
                .onSuccess { data ->
                    lastLoadedAt = TimeSource.Monotonic.markNow()
                    setState(MyDevicesUiState.Content(data))
                }
                .onFailure { error ->
                    UiLog.e(error, "MyDevicesViewModel.refresh failed")
                    setState(MyDevicesUiState.Error(error.toAppError()))
                }
        }
    }

    /**
     * Fetches the device list only when it actually needs it: nothing is already loading, and the
     * cached list is missing or older than [REFRESH_STALE_MARGIN].
     */
    fun refreshIfStale() {
        // isActive is false once the job completes or is cancelled, so a finished load never
        // blocks a new one.
        val alreadyLoading = refreshJob?.isActive == true
        // Fresh means Content that loaded under 60 s ago. At 45 s the call does nothing; at 61 s
        // it reloads.
        val cacheIsFresh = currentState is MyDevicesUiState.Content &&
            lastLoadedAt?.let { it.elapsedNow() < REFRESH_STALE_MARGIN } == true
        if (!alreadyLoading && !cacheIsFresh) refresh()
    }

    /**
     * Launches a fresh fetch unless a load started at or after [since] and is either still
     * running or has already produced content.
     */
    fun refreshUnlessStartedSince(since: TimeSource.Monotonic.ValueTimeMark) {
        // A load counts as covering [since] only if it began at or after that mark and is still
        // running or ended in Content. A load that ended in Error triggers a new fetch.
        val startedRecently = loadStartedAt?.let { it >= since } == true
        val edgeCoverage = refreshJob?.isActive == true || currentState is MyDevicesUiState.Content
        if (!(startedRecently && edgeCoverage)) refresh()
    }

    fun revoke(deviceId: String) {
        // Revoke is ignored unless the list is currently shown.
        val current = currentState as? MyDevicesUiState.Content ?: return
        viewModelScope.launch {
            setState(current.copy(revokingDeviceId = deviceId))
            devicesRepository.revokeDevice(deviceId)
                .onSuccess {
                    // The result is applied to the latest state rather than the captured one,
                    // since a refresh may have replaced it during the call.
                    update { latest -> removeDevice(deviceId, latest) }
                }
                .onFailure { error ->
                    UiLog.e(error, "MyDevicesViewModel.revoke failed for $deviceId")
                    // If the screen is no longer Content, the failure leaves the state unchanged.
                    update { latest ->
                        if (latest is MyDevicesUiState.Content) {
                            latest.copy(revokingDeviceId = null, transientError = error.toAppError())
                        } else {
                            latest
                        }
                    }
                }
        }
    }

    fun rename(deviceId: String, newName: String) {
        val current = currentState as? MyDevicesUiState.Content ?: return
        // Blank names are dropped without a call; other names are trimmed before sending.
        if (newName.isBlank()) return
        viewModelScope.launch {
            setState(current.copy(renamingDeviceId = deviceId))
            devicesRepository.renameDevice(deviceId, newName.trim())
                .onSuccess { updated ->
                    update { latest -> renameDevice(deviceId, updated, latest) }
                }
                .onFailure { error ->
                    UiLog.e(error, "MyDevicesViewModel.rename failed for $deviceId")
                    update { latest ->
                        if (latest is MyDevicesUiState.Content) {
                            latest.copy(renamingDeviceId = null, transientError = error.toAppError())
                        } else {
                            latest
                        }
                    }
                }
        }
    }

    /** Clears the transient revoke/rename error once it has been shown. */
    fun transientMessageShown() {
        update { latest ->
            if (latest is MyDevicesUiState.Content && latest.transientError != null) latest.copy(transientError = null) else latest
        }
    }

    private fun removeDevice(deviceId: String, latest: MyDevicesUiState): MyDevicesUiState {
        if (latest !is MyDevicesUiState.Content) return latest
        val remaining = latest.data.devices.filterNot { it.deviceId == deviceId }
        val removed = remaining.size < latest.data.devices.size
        // The used count drops by one with each removal and is clamped so it never goes below 0.
        return latest.copy(
            data = latest.data.copy(
                devices = remaining,
                meta = if (removed) latest.data.meta.copy(used = (latest.data.meta.used - 1).coerceAtLeast(0)) else latest.data.meta,
            ),
            revokingDeviceId = null,
        )
    }

    private fun renameDevice(deviceId: String, updated: DeviceItem, latest: MyDevicesUiState): MyDevicesUiState {
        if (latest !is MyDevicesUiState.Content) return latest
        return latest.copy(
            data = latest.data.copy(
                devices = latest.data.devices.map { if (it.deviceId == deviceId) it.copy(deviceName = updated.deviceName) else it },
            ),
            renamingDeviceId = null,
        )
    }

    private companion object {
        /** How long a cached device list counts as fresh; see [refreshIfStale]. */
        val REFRESH_STALE_MARGIN: Duration = 60L.seconds
    }
}
