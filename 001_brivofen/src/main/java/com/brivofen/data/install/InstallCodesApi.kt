/*
 * Two thin HTTP wrappers over the install-code endpoints. InstallCodesApi serves the signed-in
 * owner, who creates, lists and revokes codes. InstallCodesPublicApi serves a device with no
 * session yet, which sends a code and gets back a TokenGrant. Each call builds its URL with
 * endpoint from baseUrl and sends it through apiCall. The answer is then decoded by bodyOrThrow
 * into the declared type, or only checked by successOrThrow.
 */
package com.brivofen.data.install

import com.brivofen.data.auth.DeviceInfo
import com.brivofen.data.auth.TokenGrant
import com.brivofen.data.auth.apiCall
import com.brivofen.data.auth.bodyOrThrow
import com.brivofen.data.auth.endpoint
import com.brivofen.data.auth.putDevice
import com.brivofen.data.auth.successOrThrow
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The owner's install codes, on the signed-in session. */
class InstallCodesApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /**
     * The list endpoint wraps the summaries in a "codes" field, and listActive unwraps it.
     */
    @Serializable
    private class CodesBody(val codes: List<InstallCodeSummary>)

    suspend fun create(ttlSeconds: Int): InstallCodeCreatedData =
        client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/install-codes"), buildJsonObject {
            /**
             * ttlSeconds is sent as given, with no range check here.
             */
            put("ttl_seconds", ttlSeconds)
        }).bodyOrThrow()

    suspend fun listActive(): List<InstallCodeSummary> =
        client.apiCall(HttpMethod.Get, endpoint(baseUrl, "v1/install-codes")).bodyOrThrow<CodesBody>().codes

    /**
     * The id is escaped for the URL path before it is placed after the fixed prefix.
     */
    suspend fun revoke(id: String) =
        client.apiCall(HttpMethod.Delete, endpoint(baseUrl, "v1/install-codes/${id.encodeURLPathPart()}")).successOrThrow()
}

/** Redeeming a code, from the device that has no session yet. */
class InstallCodesPublicApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    /** Signs [device] in to the code owner's account as a scoped session. */
    suspend fun redeem(code: String, device: DeviceInfo): TokenGrant =
        client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/install-codes/redeem"), buildJsonObject {
            put("code", code)
            // putDevice writes the device's fields into the same JSON object, beside "code".
            putDevice(device)
        }).bodyOrThrow()
}
