/*
 * The plumbing the account-side APIs share: JSON requests whose non-2xx answers become the
 * AppError the backend's `{"error": code, ...}` body names.
 */
package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.core.error.toAppError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val ApiJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** [baseUrl] and [path] joined with exactly one slash. */
internal fun endpoint(baseUrl: String, path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

/** Sends one request; the answer is read by [bodyOrThrow] / [successOrThrow], never thrown here. */
internal suspend fun HttpClient.apiCall(method: HttpMethod, url: String, body: JsonObject? = null): HttpResponse =
    request(url) {
        this.method = method
        expectSuccess = false
        if (body != null) setBody(TextContent(body.toString(), ContentType.Application.Json))
    }

/** The 2xx body decoded as [T]; any other answer throws its [AppError]. */
internal suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T {
    val text = bodyAsText()
    if (!status.isSuccess()) throw apiError(status.value, text, headers[HttpHeaders.RetryAfter])
    return ApiJson.decodeFromString(text)
}

internal suspend fun HttpResponse.successOrThrow() {
    if (!status.isSuccess()) throw apiError(status.value, bodyAsText(), headers[HttpHeaders.RetryAfter])
}

internal fun apiError(status: Int, body: String, retryAfter: String?): AppError {
    val obj = runCatching { ApiJson.parseToJsonElement(body).jsonObject }.getOrNull()
    return when (obj?.get("error")?.jsonPrimitive?.contentOrNull) {
        "invalid_account_number" -> AppError.Auth.InvalidAccountNumber
        "invalid_credentials" -> AppError.Auth.InvalidCredentials
        "too_many_attempts" -> AppError.Auth.TooManyAttempts
        "session_revoked", "scoped_revoked" -> AppError.Auth.SessionRevoked
        "scoped_token_forbidden" -> AppError.Auth.ScopedTokenForbidden
        "not_owner" -> AppError.Auth.NotOwner
        "device_limit_exceeded" -> ApiJson.decodeFromJsonElement<DeviceLimitBody>(obj).toAppError()
        "device_not_found" -> AppError.Vpn.DeviceNotFound
        "invalid_device_id" -> AppError.Vpn.InvalidDeviceId
        "cannot_revoke_self" -> AppError.Vpn.CannotRevokeSelf
        "code_expired", "code_invalid" -> AppError.Install.CodeExpired
        "full_session_required" -> AppError.Install.FullSessionRequired
        "owner_limit_exceeded" -> AppError.Install.OwnerLimitExceeded
        "active_codes_limit" -> AppError.Install.ActiveCodesLimit(obj["max"]?.jsonPrimitive?.intOrNull ?: 0)
        "cleanup_token_invalid" -> AppError.Cleanup.InvalidToken
        "cleanup_token_expired" -> AppError.Cleanup.TokenExpired
        "cleanup_token_used" -> AppError.Cleanup.TokenAlreadyUsed
        "validation_failed" -> AppError.Validation.Invalid
        else -> when (status) {
            401 -> AppError.Auth.Unauthorized
            429 -> AppError.Network.RateLimited(retryAfter?.toLongOrNull() ?: 0L)
            else -> AppError.Network.ServerError(status)
        }
    }
}

@Serializable
private class DeviceLimitBody(
    val current: Int,
    val max: Int,
    @SerialName("cleanup_token") val cleanupToken: String,
    val devices: List<Device> = emptyList(),
) {
    @Serializable
    class Device(
        @SerialName("device_id") val deviceId: String,
        @SerialName("device_name") val deviceName: String = "",
        val platform: String = "",
        @SerialName("last_seen_at") val lastSeenAt: String? = null,
    )

    fun toAppError() = AppError.Vpn.DeviceLimitExceeded(
        current = current,
        max = max,
        devices = devices.map { DeviceLimitDevice(it.deviceId, it.deviceName, it.platform, it.lastSeenAt) },
        cleanupToken = cleanupToken,
    )
}

/** [block]'s value, or its failure named as an [AppError]; cancellation passes through. */
internal suspend fun <T> apiResult(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: kotlin.coroutines.cancellation.CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e.toAppError())
}
