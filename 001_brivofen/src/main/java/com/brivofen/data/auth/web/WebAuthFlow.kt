package com.brivofen.data.auth.web

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.storage.SecureStore
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The app's side of the web sign-in (OAuth authorization code with PKCE, RFC 7636): [buildAuthUrl]
 * makes a fresh `state` and code verifier, keeps both in the secure store and puts the state and
 * the verifier's S256 challenge into the page URL; [parseCallback] accepts a callback only when it
 * carries that state, and hands out the verifier once. One flow is pending at a time.
 */
class WebAuthFlow(private val secureStore: SecureStore) {

    private val random = SecureRandom()

    fun buildAuthUrl(
        webBase: String,
        locale: String,
        page: WebAuthPage,
        redirectUri: String = AuthRepository.WEB_AUTH_REDIRECT_URI,
    ): String {
        val state = randomToken(16)
        val verifier = randomToken(32)
        secureStore.putString(KEY_STATE, state)
        secureStore.putString(KEY_VERIFIER, verifier)
        val query = listOf(
            "response_type" to "code",
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to challengeOf(verifier),
            "code_challenge_method" to "S256",
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        return "${webBase.trimEnd('/')}/$locale/auth/${page.path}?$query"
    }

    /**
     * Reads a callback's query. An `error` ends the flow as a failure; otherwise the callback must
     * carry the pending flow's `state`, and then a `code` (exchanged with the kept verifier) or an
     * `access_token` with its `user_id`. Either way the pending flow is used up.
     */
    fun parseCallback(params: Map<String, String?>): WebAuthCallbackResult {
        val expectedState = secureStore.getString(KEY_STATE)
        val verifier = secureStore.getString(KEY_VERIFIER)
        params["error"]?.let { error ->
            clearPending()
            return WebAuthCallbackResult.Failure(error, params["error_description"])
        }
        if (expectedState == null || verifier == null) {
            return WebAuthCallbackResult.Failure("no_pending_flow", "No sign-in was started from this app")
        }
        val state = params["state"]
        if (state == null || !MessageDigest.isEqual(state.toByteArray(), expectedState.toByteArray())) {
            return WebAuthCallbackResult.Failure("state_mismatch", "The callback belongs to another sign-in")
        }
        clearPending()
        val code = params["code"]
        val accessToken = params["access_token"]
        val userId = params["user_id"]
        return when {
            !code.isNullOrEmpty() -> WebAuthCallbackResult.Code(code, state, verifier)
            !accessToken.isNullOrEmpty() && !userId.isNullOrEmpty() -> WebAuthCallbackResult.Token(accessToken, userId)
            else -> WebAuthCallbackResult.Failure("invalid_callback", "The callback carries neither a code nor a token")
        }
    }

    fun clearPending() {
        secureStore.remove(KEY_STATE)
        secureStore.remove(KEY_VERIFIER)
    }

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun challengeOf(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private companion object {
        const val KEY_STATE = "web_auth.state"
        const val KEY_VERIFIER = "web_auth.code_verifier"
    }
}
