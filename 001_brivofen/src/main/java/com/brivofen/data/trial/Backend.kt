/*
 * What the trial, referral and whitelist clients share: one JSON call to the backend that hands
 * back the status and body of any answer (refusals carry `{"error": code, ...}`), and the
 * signed-in state the repositories follow to drop one account's data when it signs out.
 */
package com.brivofen.data.trial

import com.brivofen.core.error.AppError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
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

internal val BackendJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** [path] below [baseUrl], whether or not the base ends in a slash. */
internal fun apiUrl(baseUrl: String, path: String): String = baseUrl.trimEnd('/') + "/" + path

/**
 * Sends [body] (if any) and reads the answer whatever its status. Only a failure to reach the
 * backend throws (an I/O or timeout error, for the caller to map with toAppError).
 */
internal suspend fun HttpClient.callJson(method: HttpMethod, url: String, body: JsonObject? = null): ApiAnswer {
    val response = try {
        request(url) {
            this.method = method
            if (body != null) setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
    } catch (e: ResponseException) {
        // A client built with expectSuccess throws on a refusal; its answer is read the same way.
        e.response
    }
    val text = response.bodyAsText()
    val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    return ApiAnswer(response.status.value, json, response.headers[HttpHeaders.RetryAfter]?.toLongOrNull())
}

/** The [AppError] for an answer that no refusal code explains. */
internal fun ApiAnswer.failure(): AppError = when (status) {
    401 -> AppError.Auth.Unauthorized
    429 -> AppError.Network.RateLimited(retryAfterSeconds ?: 0L)
    else -> AppError.Network.ServerError(status)
}
