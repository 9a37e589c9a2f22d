package com.brivofen.ui.platform.tunnel

/**
 * One macOS network service, with the device it is bound to and whether
 * that device reports an active link ([linkActive]).
 */
data class MacNetworkService(
    val name: String,
    val enabled: Boolean,
    val device: String,
    val linkActive: Boolean,
) {
    /** Enabled, bound to a non-blank device and with an active link. */
    val isLiveUplink: Boolean get() = enabled && device.isNotBlank() && linkActive
}
