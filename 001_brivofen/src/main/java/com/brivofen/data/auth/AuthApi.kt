package com.brivofen.data.auth

import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Calls on the signed-in session (the client adds the bearer token). */
class AuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    @Serializable
    class SessionAnswer(val tier: String? = null)

    @Serializable
    private class SessionTokenBody(@SerialName("session_token") val sessionToken: String)

    suspend fun profile(): UserInfo = client.apiCall(HttpMethod.Get, endpoint(baseUrl, "v1/auth/me")).bodyOrThrow()

    suspend fun session(): SessionAnswer =
        client.apiCall(HttpMethod.Get, endpoint(baseUrl, "v1/auth/session")).bodyOrThrow()

    suspend fun logout() = client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/auth/logout")).successOrThrow()

    suspend fun deleteAccount() = client.apiCall(HttpMethod.Delete, endpoint(baseUrl, "v1/accounts/me")).successOrThrow()

    /** A one-time token the website trades for a browser session (the web cabinet). */
    suspend fun sessionToken(): String =
        client.apiCall(HttpMethod.Post, endpoint(baseUrl, "v1/auth/session-token")).bodyOrThrow<SessionTokenBody>().sessionToken
}
