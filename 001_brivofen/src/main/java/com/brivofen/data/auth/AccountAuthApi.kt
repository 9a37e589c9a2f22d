package com.brivofen.data.auth

import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sign-in calls made before there is a session, on the public client. */
class AccountAuthApi(
    private val client: HttpClient,
    private val apiBaseUrl: String,
) {
    @Serializable
    class CreatedAccountBody(
        @SerialName("account_number") val accountNumber: String,
        val grant: TokenGrant,
    )

    suspend fun createAccount(creationKey: String, device: DeviceInfo): CreatedAccountBody =
        client.apiCall(HttpMethod.Post, endpoint(apiBaseUrl, "v1/accounts"), buildJsonObject {
            put("creation_key", creationKey)
            putDevice(device)
        }).bodyOrThrow()

    suspend fun login(accountNumber: String, device: DeviceInfo): TokenGrant =
        client.apiCall(HttpMethod.Post, endpoint(apiBaseUrl, "v1/auth/login"), buildJsonObject {
            put("account_number", accountNumber)
            putDevice(device)
        }).bodyOrThrow()

    /** Exchanges a web sign-in code (PKCE) for this device's tokens. */
    suspend fun exchangeCode(code: String, codeVerifier: String, redirectUri: String, device: DeviceInfo): TokenGrant =
        client.apiCall(HttpMethod.Post, endpoint(apiBaseUrl, "v1/auth/token"), buildJsonObject {
            put("code", code)
            put("code_verifier", codeVerifier)
            put("redirect_uri", redirectUri)
            putDevice(device)
        }).bodyOrThrow()
}

internal fun kotlinx.serialization.json.JsonObjectBuilder.putDevice(device: DeviceInfo) {
    put("device_id", device.deviceId)
    put("device_name", device.deviceName)
    put("platform", device.platform)
}
