/*
 * The referral endpoints. `GET v1/referrals` answers `{"program": ReferralProgram, "eligible"}`
 * (the program tagged by `"type"`: enabled, disabled). `POST v1/referrals/claim` with
 * `{"code", "source"}` answers a [ReferralClaimResult.Applied], or refuses with
 * `{"error": reason}` (the [ReferralRefusal] names in lower case; 429 with Retry-After).
 */
package com.brivofen.data.referral

import com.brivofen.data.trial.ApiAnswer
import com.brivofen.data.auth.endpoint
import com.brivofen.data.trial.callJson
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReferralApi(private val client: HttpClient, private val baseUrl: String) {

    internal suspend fun program(): ApiAnswer = client.callJson(HttpMethod.Get, endpoint(baseUrl, "v1/referrals"))

    internal suspend fun claim(code: String, source: ReferralClaimSource): ApiAnswer =
        client.callJson(
            HttpMethod.Post,
            endpoint(baseUrl, "v1/referrals/claim"),
            buildJsonObject {
                put("code", code)
                put("source", source.name.lowercase())
            },
        )
}

@Serializable
internal class ReferralProgramDto(val program: ReferralProgram, val eligible: Boolean = true)
