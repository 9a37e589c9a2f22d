package com.brivofen.ui.devices

import com.brivofen.core.error.AppError
import com.brivofen.data.devices.DevicesListData

/**
 * Immutable, screen-presentable state for the My Devices screen.
 */
sealed interface MyDevicesUiState {
    /** The devices are loading. */
    data object Loading : MyDevicesUiState

    /** Loading the devices failed. */
    data class Error(val error: AppError) : MyDevicesUiState

    /**
     * The devices list. [revokingDeviceId] marks the row whose revoke is in flight.
     * [renamingDeviceId] marks the row whose rename is in flight. [transientError] is a
     * non-fatal failure shown alongside the list.
     */
    data class Content(
        val data: DevicesListData,
        val revokingDeviceId: String? = null,
        val renamingDeviceId: String? = null,
        val transientError: AppError? = null,
    ) : MyDevicesUiState
}
