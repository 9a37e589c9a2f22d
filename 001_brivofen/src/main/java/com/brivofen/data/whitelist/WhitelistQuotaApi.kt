/*
 * The whitelist endpoints. `GET v1/whitelist/quota` answers a [WhitelistQuota].
 * `POST v1/whitelist/free-claim` with `{"deviceId"}` claims this window's free allowance and
 * answers the new quota, or refuses with `{"error": "device_used", "resetsAt"}`,
 * `{"error": "not_applicable"}` (nothing to claim) or `{"error": "unavailable"}`.
 * A used-up allowance is refused elsewhere with 402 `{"error": "whitelist_quota_exceeded", ...}`.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.trial.ApiAnswer
import com.brivofen.data.auth.ApiJson
import com.brivofen.data.auth.endpoint
import com.brivofen.data.trial.callJson
import com.brivofen.data.trial.failure
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WhitelistQuotaApi(private val client: HttpClient, private val baseUrl: String) {

    internal suspend fun quota(): ApiAnswer = client.callJson(HttpMethod.Get, endpoint(baseUrl, "v1/whitelist/quota"))
}

class WhitelistFreeClaimApi(private val client: HttpClient, private val baseUrl: String) {

    internal suspend fun claim(deviceId: String?): ApiAnswer =
        client.callJson(
            HttpMethod.Post,
            endpoint(baseUrl, "v1/whitelist/free-claim"),
            buildJsonObject { put("deviceId", deviceId) },
        )
}

/** Reads the quota through [api]: the quota, or the failure that kept it from being read. */
class WhitelistQuotaRoutes(private val api: WhitelistQuotaApi) {

    internal suspend fun quota(): Result<WhitelistQuota> {
        val answer = api.quota()
        if (!answer.ok) return Result.failure(answer.failure())
        return runCatching { ApiJson.decodeFromJsonElement(WhitelistQuota.serializer(), answer.body) }
            .recoverCatching { throw AppError.Unknown("unreadable whitelist quota", it) }
    }
}
