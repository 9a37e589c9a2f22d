package com.brivofen.data.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device signed in to the account. [isCurrent] marks this one. */
@Serializable
data class DeviceItem(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String = "",
    val platform: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String = "",
    val isCurrent: Boolean = false,
)

/** How many of the account's device slots are [used] out of [limit]; a 0 limit was not reported. */
@Serializable
data class DevicesMeta(
    val used: Int = 0,
    val limit: Int = 0,
) {
    val limitReported: Boolean get() = limit > 0
}

@Serializable
data class DevicesListData(
    val devices: List<DeviceItem>,
    val meta: DevicesMeta = DevicesMeta(),
)
