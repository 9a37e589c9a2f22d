package com.brivofen.data.workingset

import com.brivofen.data.network.ktor.ApiJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText

/**
 * The working-set endpoints: the session's own ([authenticatedClient]) and the token one
 * ([publicClient], no session).
 */
class WorkingSetApi(
    private val authenticatedClient: HttpClient,
    private val publicClient: HttpClient,
    baseUrl: String,
) {
    private val base = baseUrl.trimEnd('/')

    /** The signed-in account's working set. */
    suspend fun fetch(): WorkingSetDocument =
        ApiJson.decodeFromString(authenticatedClient.get("$base$PATH").bodyAsText())

    /** The working set that [token] (from an earlier document) names. */
    suspend fun fetchWithToken(token: String): WorkingSetDocument =
        ApiJson.decodeFromString(
            publicClient.get("$base$PATH/token") { header(TOKEN_HEADER, token) }.bodyAsText(),
        )

    companion object {
        const val PATH = "/v1/working-set"
        const val TOKEN_HEADER = "X-Working-Set-Token"
    }
}
