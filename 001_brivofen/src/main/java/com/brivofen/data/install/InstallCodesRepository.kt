package com.brivofen.data.install

import com.brivofen.data.auth.apiResult
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource

/**
 * Install codes: the owner creates short-lived codes (shown as digits and a QR), another device
 * redeems one and is signed in to the owner's account as a scoped session.
 */
class InstallCodesRepository(
    private val api: InstallCodesApi,
    private val publicApi: InstallCodesPublicApi,
    private val authRepository: AuthRepository,
    private val deviceInfoSource: DeviceInfoSource,
) {
    suspend fun create(ttlSeconds: Int): Result<InstallCodeCreatedData> = apiResult { api.create(ttlSeconds) }

    suspend fun listActive(): Result<List<InstallCodeSummary>> = apiResult { api.listActive() }

    suspend fun revoke(id: String): Result<Unit> = apiResult { api.revoke(id) }

    /** Redeems [code] for this device under [deviceName] and starts the scoped session. */
    suspend fun redeem(code: String, deviceId: String, deviceName: String): Result<Unit> = apiResult {
        val device = deviceInfoSource.current().copy(deviceId = deviceId, deviceName = deviceName)
        authRepository.signIn(publicApi.redeem(code, device))
    }
}
