/*
 * Calls the backend's device-verification endpoints. mint sends this device's details to get a new
 * code, and poll sends a device code and turns the answer into a DeviceAuthPollOutcome. A success
 * status is decoded as the approved claim. Any other status is read as a JSON body whose error
 * field picks the outcome.
 */
package com.brivofen.data.deviceauth

import com.brivofen.data.auth.ApiJson
import com.brivofen.data.auth.DeviceInfo
import com.brivofen.data.auth.apiCall
import com.brivofen.data.auth.apiError
import com.brivofen.data.auth.bodyOrThrow
import com.brivofen.data.auth.endpoint
import com.brivofen.data.auth.putDevice
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Device-verification sign-in, on the public client. */
class DeviceAuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    suspend fun mint(device: DeviceInfo): DeviceAuthCodeData =
        client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/device-auth/codes"), buildJsonObject { putDevice(device) })
            .bodyOrThrow()

    /** The poll's answer, read as RFC 8628 §3.5 names its errors. */
    suspend fun poll(deviceCode: String): DeviceAuthPollOutcome {
        val response = client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/device-auth/poll"), buildJsonObject {
            put("device_code", deviceCode)
        })
        // The text is read once, before the status check, because the same text feeds both the
        // success decode and the error parsing.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return DeviceAuthPollOutcome.Authorized(ApiJson.decodeFromString(text))
        // A body that is not a JSON object leaves this null, so the match below falls through to
        // Failed.
        val body = runCatching { ApiJson.parseToJsonElement(text).jsonObject }.getOrNull()
        // This is null when the field is absent or not numeric. For slow_down a numeric
        // Retry-After header wins, so a header of 10 with an interval of 5 gives Throttled(10).
        val interval = body?.get("interval")?.jsonPrimitive?.longOrNull
        return when (body?.get("error")?.jsonPrimitive?.contentOrNull) {
            "authorization_pending" -> DeviceAuthPollOutcome.Pending(interval)
            "slow_down" -> DeviceAuthPollOutcome.Throttled(response.headers[HttpHeaders.RetryAfter]?.toLongOrNull() ?: interval)
            "access_denied" -> DeviceAuthPollOutcome.Denied
            "expired_token" -> DeviceAuthPollOutcome.Gone
            else -> DeviceAuthPollOutcome.Failed(apiError(response.status.value, text, response.headers[HttpHeaders.RetryAfter]))
        }
    }
}
