package com.brivofen.data.auth

/** This device as the backend lists it among the account's devices. */
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
)

/** Where sign-in requests read which device is signing in. */
fun interface DeviceInfoSource {
    fun current(): DeviceInfo
}
