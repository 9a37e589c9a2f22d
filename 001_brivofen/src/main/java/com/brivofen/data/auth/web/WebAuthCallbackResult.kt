package com.brivofen.data.auth.web

/** What a web sign-in callback carried, once checked against the pending flow. */
sealed class WebAuthCallbackResult {
    /** A code to exchange, with the PKCE verifier of the flow that asked for it. */
    data class Code(val authCode: String, val state: String, val codeVerifier: String) : WebAuthCallbackResult()

    /** Tokens handed over directly. */
    data class Token(val accessToken: String, val userId: String) : WebAuthCallbackResult()

    data class Failure(val error: String, val description: String? = null) : WebAuthCallbackResult()
}
