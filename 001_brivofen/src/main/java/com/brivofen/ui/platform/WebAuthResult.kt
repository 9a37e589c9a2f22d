package com.brivofen.ui.platform

/**
 * Outcome of the in-app login window.
 *
 * - [Success] — an authorization code, together with the `state` and the PKCE code verifier.
 * - [TokenSuccess] — an access token delivered directly, with an optional user id.
 * - [Error] — the auth page reported a failure.
 * - [Cancelled] — the login was abandoned.
 */
sealed class WebAuthResult {
    /**
     * Carries the PKCE verifier alongside the code, since the code cannot be exchanged for a token
     * without it.
     */
    data class Success(
        val authCode: String,
        val state: String,
        val codeVerifier: String,
    ) : WebAuthResult()

    /** Direct access token; no code exchange, no PKCE verifier. */
    data class TokenSuccess(
        val accessToken: String,
        val userId: String?,
    ) : WebAuthResult()

    data class Error(
        val error: String,
        val description: String? = null,
    ) : WebAuthResult()

    data object Cancelled : WebAuthResult()
}
