package com.brivofen.data.devices

import com.brivofen.data.auth.TokenGrant
import com.brivofen.data.auth.apiCall
import com.brivofen.data.auth.bodyOrThrow
import com.brivofen.data.auth.endpoint
import com.brivofen.data.auth.successOrThrow
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The account's devices, on the signed-in session. */
class DevicesApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun list(): DevicesListData = client.apiCall(HttpMethod.Get, endpoint(baseUrl, "v1/devices")).bodyOrThrow()

    suspend fun rename(deviceId: String, name: String): DeviceItem =
        client.apiCall(HttpMethod.Patch, deviceUrl(deviceId), buildJsonObject { put("device_name", name) }).bodyOrThrow()

    suspend fun revoke(deviceId: String) = client.apiCall(HttpMethod.Delete, deviceUrl(deviceId)).successOrThrow()

    private fun deviceUrl(deviceId: String) = endpoint(baseUrl, "v1/devices/${deviceId.encodeURLPathPart()}")
}

/** Device calls made before there is a session. */
class DevicesPublicApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * Frees the slot of [deviceId] with the cleanup token of a refused sign-in; the backend then
     * completes that sign-in and answers with its tokens.
     */
    suspend fun limitCleanup(cleanupToken: String, deviceId: String): TokenGrant =
        client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/devices/limit-cleanup"), buildJsonObject {
            put("cleanup_token", cleanupToken)
            put("device_id", deviceId)
        }).bodyOrThrow()
}
