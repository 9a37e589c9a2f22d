/*
 * The free-trial endpoints. `GET v1/trial` reads the account's trial:
 * `{"status": "available"|"running"|"ended"|"unavailable", "days", "startedAt", "endsAt", "reason"}`
 * (times in epoch seconds; `reason` names why an unavailable trial cannot start).
 * `POST v1/trial/start` with `{"installTxId", "attestToken"}` starts it and answers like the read,
 * or refuses with `{"error": reason}` (the [TrialRefusal] names in lower case).
 */
package com.brivofen.data.trial

import com.brivofen.data.auth.endpoint
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TrialApi(private val client: HttpClient, private val baseUrl: String) {

    internal suspend fun status(): ApiAnswer = client.callJson(HttpMethod.Get, endpoint(baseUrl, "v1/trial"))

    internal suspend fun start(installTxId: String?, attestToken: String?): ApiAnswer =
        client.callJson(
            HttpMethod.Post,
            endpoint(baseUrl, "v1/trial/start"),
            buildJsonObject {
                put("installTxId", installTxId)
                put("attestToken", attestToken)
            },
        )
}

/** The trial as the backend reports it. */
@Serializable
internal class TrialDto(
    val status: String,
    val days: Int? = null,
    val startedAt: Long? = null,
    val endsAt: Long? = null,
)
