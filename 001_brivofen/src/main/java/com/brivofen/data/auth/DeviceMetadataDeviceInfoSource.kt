package com.brivofen.data.auth

import com.brivofen.data.network.ktor.DeviceMetadata

/** This device as the API clients already describe it in their headers. */
class DeviceMetadataDeviceInfoSource(
    private val deviceMetadata: DeviceMetadata,
    private val platform: String,
) : DeviceInfoSource {
    override fun current(): DeviceInfo = DeviceInfo(deviceMetadata.deviceId, deviceMetadata.deviceName, platform)
}
