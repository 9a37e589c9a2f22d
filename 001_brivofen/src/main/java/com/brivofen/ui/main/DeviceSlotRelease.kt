package com.brivofen.ui.main

import com.brivofen.core.error.AppError

/**
 * UI state for the "release a device slot" flow.
 */
data class DeviceSlotRelease(
    /** Non-null while this device's revoke is in flight. */
    val revokingDeviceId: String? = null,
    /** An error to render, if the release failed. */
    val failure: AppError? = null,
)
