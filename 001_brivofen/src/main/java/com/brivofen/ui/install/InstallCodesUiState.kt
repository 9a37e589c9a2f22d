/*
 * Holds the install-code screen state as one value: the created code with its remaining seconds,
 * flags for busy, expired, unavailable and connection checking, any added device and any error.
 */
package com.brivofen.ui.install

import com.brivofen.core.error.AppError
import com.brivofen.data.devices.DeviceItem
import com.brivofen.data.install.InstallCodeCreatedData

data class InstallCodesUiState(
    val pendingQr: InstallCodeCreatedData? = null,
    val isWorking: Boolean = false,
    val remainingSeconds: Long = 0L,
    val expired: Boolean = false,
    val unavailable: Boolean = false,
    val checkingConnection: Boolean = false,
    val addedDevice: DeviceItem? = null,
    val error: AppError? = null,
)
