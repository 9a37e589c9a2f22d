package com.brivofen.data.devices

import com.brivofen.data.auth.apiResult
import com.brivofen.data.auth.TokenManager

/** The account's devices: list (this one marked), rename, revoke, and freeing a slot at sign-in. */
class DevicesRepository(
    private val api: DevicesApi,
    private val publicApi: DevicesPublicApi,
    private val tokenManager: TokenManager,
) {
    suspend fun listDevices(): Result<DevicesListData> = apiResult {
        val self = tokenManager.deviceId()
        val data = api.list()
        data.copy(devices = data.devices.map { it.copy(isCurrent = it.deviceId == self) })
    }

    suspend fun renameDevice(deviceId: String, name: String): Result<DeviceItem> = apiResult {
        api.rename(deviceId, name).let { it.copy(isCurrent = it.deviceId == tokenManager.deviceId()) }
    }

    suspend fun revokeDevice(deviceId: String): Result<Unit> = apiResult { api.revoke(deviceId) }

    /** Frees [deviceId]'s slot for the refused sign-in [cleanupToken] stands for, and signs in. */
    suspend fun limitCleanup(cleanupToken: String, deviceId: String): Result<Unit> = apiResult {
        tokenManager.save(publicApi.limitCleanup(cleanupToken, deviceId))
    }

    fun currentDeviceId(): String = tokenManager.deviceId()
}
