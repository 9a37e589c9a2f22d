package com.brivofen.ui.devices

import com.brivofen.core.error.AppError
import com.brivofen.core.error.DeviceLimitDevice

/**
 * How the "choose a device to replace" prompt should render itself.
 *
 * A prompt without a release callback or without devices is not offered ([isOffered] = `false`).
 */
data class DeviceSlotReleaseState(
    /** The devices that can be released; empty when there is nothing to offer. */
    val devices: List<DeviceLimitDevice> = emptyList(),
    /** Invoked with the chosen device's id to release it; null hides the affordance. */
    val onRelease: ((String) -> Unit)? = null,
    /** The id of the row currently mid-release. */
    val revokingDeviceId: String? = null,
    /** The error of a failed release, if any. */
    val failure: AppError? = null,
) {
    /** True when a release can be offered: callback + devices. */
    val isOffered: Boolean get() = onRelease != null && devices.isNotEmpty()
}
