package com.brivofen.ui.install

import com.brivofen.data.devices.DeviceItem
import kotlin.time.Instant

/**
 * Snapshot of the device ids present when it was built, with each device's
 * last-seen time.
 */
internal class DeviceBaseline(devices: List<DeviceItem>) {
    /**
     * If an id repeats, associate keeps the last entry's time.
     */
    private val lastSeenById: Map<String, Instant?> =
        devices.associate { it.deviceId to it.lastSeen() }

    fun contains(deviceId: String): Boolean = deviceId in lastSeenById

    /**
     * Null for ids that were not present when the snapshot was built.
     */
    fun lastSeenOf(deviceId: String): Instant? = lastSeenById[deviceId]
}
