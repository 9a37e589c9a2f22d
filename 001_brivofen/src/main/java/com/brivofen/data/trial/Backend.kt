/*
 * What the trial, referral and whitelist clients share: the status and body of any answer over
 * the account APIs' plumbing (data.auth's apiCall), refusals carrying `{"error": code, ...}`; and
 * the signed-in state the repositories follow to drop one account's data when it signs out.
 */
package com.brivofen.data.trial

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Whether a user is signed in; the account repository provides it. */
interface SignInState {
    val isLoggedIn: StateFlow<Boolean>
}

/** One answer of the backend: its HTTP status, its JSON body (empty when it sent none) and Retry-After in seconds. */
internal class ApiAnswer(val status: Int, val body: JsonObject, val retryAfterSeconds: Long?) {
    val ok: Boolean get() = status in 200..299

    /** The refusal code of an error body, e.g. `already_used`. */
    val errorCode: String? get() = body["error"]?.jsonPrimitive?.contentOrNull
}

/**
 * Sends [body] (if any) and reads the answer whatever its status. Only a failure to reach the
 * backend throws (an I/O or timeout error, for the caller to map with toAppError).
 */
internal suspend fun HttpClient.callJson(method: HttpMethod, url: String, body: JsonObject? = null): ApiAnswer {
    val response = apiCall(method, url, body)
    val json = runCatching { Json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    return ApiAnswer(response.status.value, json, response.headers[HttpHeaders.RetryAfter]?.toLongOrNull())
}

/** The [AppError] for an answer that no refusal code explains. */
internal fun ApiAnswer.failure(): AppError = when (status) {
    401 -> AppError.Auth.Unauthorized
    429 -> AppError.Network.RateLimited(retryAfterSeconds ?: 0L)
    else -> AppError.Network.ServerError(status)
}
