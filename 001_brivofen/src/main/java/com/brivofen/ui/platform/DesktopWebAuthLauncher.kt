package com.brivofen.ui.platform

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.web.WebAuthCallbackResult
import com.brivofen.data.auth.web.WebAuthFlow
import com.brivofen.data.auth.web.WebAuthPage
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.ui.DesktopDeepLinks
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.util.UiLog
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Desktop [WebAuthLauncher]: opens the system browser at the web auth page, then receives
 * the result over one of two channels.
 *
 * ## Callback channels
 *
 * - **Deep link (default):** the final `brivofen://auth/callback` URL is handed to
 *   [handleCallbackUrl] through the registration in [DesktopDeepLinks.register].
 * - **Loopback:** `-Dvaultvpn.auth.loopback=true` starts an `http://127.0.0.1:{port}/callback`
 *   listener and uses it as the redirect URI. An authorization code delivered this way
 *   CANNOT be exchanged, because `AuthRepository.exchangeCodeForTokens` hardcodes
 *   `redirect_uri=brivofen://auth/callback`; such a callback emits a structured
 *   [LOOPBACK_REFUSAL_ERROR] instead. A loopback callback carrying a direct token still
 *   proceeds to [persistDirectTokenAndVerify].
 *
 * Both channels funnel into the same `WebAuthFlow.parseCallback` step. `_results` is a
 * `MutableSharedFlow`, safe to `tryEmit` from any thread.
 */
class DesktopWebAuthLauncher(
    private val webAuthFlow: WebAuthFlow,
    private val authRepository: AuthRepository,
    private val apiEndpointResolver: ApiEndpointResolver,
    private val scope: CoroutineScope,
) : WebAuthLauncher {

    /**
     * With replay 1, a result emitted before anyone collects is kept and handed to the first late
     * collector. The onEach reset below then drops it, so it is delivered only once.
     */
    private val _results = MutableSharedFlow<WebAuthResult>(
        replay = 1,
        extraBufferCapacity = 1,
    )

    // Each result is delivered once: the replay cache is cleared as soon as it is collected.
    override val results: Flow<WebAuthResult> = _results
        .onEach { _results.resetReplayCache() }

    // The loopback channel is enabled only when the property is present and equals `true`
    // (case-insensitive).
    private val loopbackEnabled: Boolean =
        System.getProperty(LOOPBACK_PROPERTY)?.equals("true", ignoreCase = true) ?: false

    /**
     * Single-thread executor that owns every `WebAuthFlow` Keychain round-trip. Because each step
     * runs to completion before the next starts and all share one thread, the generate/persist in
     * [authorizeUrl] is strictly ordered before the consume in the callback path. A daemon thread so
     * it cannot keep the process alive.
     */
    private val keychainDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, KEYCHAIN_THREAD_NAME).apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /** Loopback listener; only started from [authorizeUrl] when [loopbackEnabled] is set. */
    private val loopback: LoopbackCallbackServer =
        // A loopback-delivered authorization code is never exchanged (see the class KDoc).
        LoopbackCallbackServer(scope) { params -> completeCallback(params, allowCodeExchange = false) }

    init {
        // Registration happens during construction, after every property above is initialized, so
        // a deep link that arrives right away finds a complete launcher.
        DesktopDeepLinks.register(this)
    }

    override suspend fun launch(mode: WebAuthMode) {
        try {
            val page = when (mode) {
                WebAuthMode.LOGIN -> WebAuthPage.LOGIN
                WebAuthMode.SIGNUP -> WebAuthPage.SIGNUP
            }
            val locale = LegalLinks.localeSegment(currentLocaleTag())
            val webBaseUrl = apiEndpointResolver.resolveWebPageBaseUrl()

            // `authorizeUrl` does Keychain work and may bind the loopback server, so it runs on
            // the Keychain thread rather than the caller's.
            val url = withContext(keychainDispatcher) {
                authorizeUrl(webBaseUrl, locale, page)
            }
            // A null URL happens only in loopback mode.
            if (url == null) {
                // Loopback was requested but the listener could not bind. No flow was
                // persisted, so there is nothing to roll back.
                _results.tryEmit(
                    WebAuthResult.Error("launch_error", "Loopback callback server could not start"),
                )
                return
            }
            openInBrowser(url)
        } catch (e: CancellationException) {
            // This is the same type coroutines use for cancellation on the JVM. Rethrowing it lets
            // a cancelled launch stop quietly; otherwise the generic branch would report it as a
            // launch_error.
            throw e
        } catch (e: Exception) {
            UiLog.e(e, "DesktopWebAuthLauncher: failed to launch web auth")
            // The message may be null; the error code alone identifies the launch failure.
            _results.tryEmit(WebAuthResult.Error("launch_error", e.message))
        }
    }

    /**
     * Entry point for the `brivofen://auth/callback` deep link. Returns `true` when the URL was an
     * auth callback and was consumed, `false` otherwise so the caller can ignore unrelated deep links.
     */
    fun handleCallbackUrl(url: String): Boolean {
        // A string that is not a valid URI is reported as "not ours" rather than as a failed
        // sign-in.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.isAuthCallback()) return false
        val params = queryParameters(uri.rawQuery)
        // The URL is claimed as soon as it matches. The outcome, including a parse failure,
        // arrives later through results, not through this return value.
        completeCallback(params, allowCodeExchange = true)
        return true
    }

    /**
     * Builds the auth page URL. When loopback is enabled, starts the listener first and bakes its
     * port into the redirect URI. Returns `null` only when loopback was requested but the listener
     * could not bind.
     */
    private fun authorizeUrl(webBaseUrl: String, locale: String, page: WebAuthPage): String? {
        if (!loopbackEnabled) return webAuthFlow.buildAuthUrl(webBaseUrl, locale, page)

        // Returning before buildAuthUrl means a failed bind leaves no pending flow behind, which
        // is why launch has nothing to roll back.
        val port = loopback.start() ?: return null
        loopback.armTimeout()
        val redirectUri = "http://127.0.0.1:$port/callback"
        UiLog.w(
            "DesktopWebAuthLauncher: loopback mode is ON ($redirectUri) — an authorization CODE " +
                "cannot be exchanged; see the class KDoc",
        )
        return webAuthFlow.buildAuthUrl(webBaseUrl, locale, page, redirectUri)
    }

    /**
     * Opens [url] in the system browser on `Dispatchers.IO`. On failure, clears the pending flow,
     * stops the loopback listener and emits an error result.
     */
    private suspend fun openInBrowser(url: String) {
        // openBlocking returns the failure, or null on success. It can block, so it runs on IO.
        val failure = withContext(Dispatchers.IO) { DesktopBrowser.openBlocking(url) }
        if (failure == null) return

        // The clear goes through the Keychain thread so it is ordered after the persist done in
        // authorizeUrl.
        withContext(keychainDispatcher) { webAuthFlow.clearPending() }
        // Stopping the listener keeps a loopback port from staying open after a launch that never
        // reached the browser.
        loopback.stop()
        UiLog.e(failure, "DesktopWebAuthLauncher: the OS refused to open the browser")
        _results.tryEmit(WebAuthResult.Error("launch_error", "Could not open browser"))
    }

    /**
     * Parses one raw callback (deep link or loopback) and emits the result. Runs on the
     * [keychainDispatcher] so it is serialized after the generate/persist in [authorizeUrl].
     */
    private fun completeCallback(params: Map<String, String?>, allowCodeExchange: Boolean) {
        // Callers may be the deep-link handler or the loopback listener on any thread. Hopping
        // onto the single Keychain thread queues the consume after any generate/persist still
        // running there, and lets handleCallbackUrl return without waiting.
        scope.launch(keychainDispatcher) {
            when (val result = webAuthFlow.parseCallback(params)) {
                is WebAuthCallbackResult.Code -> {
                    if (allowCodeExchange) {
                        _results.tryEmit(
                            WebAuthResult.Success(
                                authCode = result.authCode,
                                state = result.state,
                                codeVerifier = result.codeVerifier,
                            ),
                        )
                    } else {
                        UiLog.w(LOOPBACK_REFUSAL_DESCRIPTION)
                        _results.tryEmit(
                            WebAuthResult.Error(LOOPBACK_REFUSAL_ERROR, LOOPBACK_REFUSAL_DESCRIPTION),
                        )
                    }
                }
                is WebAuthCallbackResult.Token -> persistDirectTokenAndVerify(
                    accessToken = result.accessToken,
                    userId = result.userId,
                )
                is WebAuthCallbackResult.Failure ->
                    _results.tryEmit(WebAuthResult.Error(result.error, result.description))
            }
        }
    }

    /** Persists the direct access token, verifies the session and emits the outcome. */
    private fun persistDirectTokenAndVerify(accessToken: String, userId: String) {
        // This runs as a separate coroutine in the scope's own context, so token persistence and
        // session verification do not hold the Keychain thread.
        scope.launch {
            _results.tryEmit(
                authRepository.persistDirectTokenAndVerify(accessToken, userId),
            )
        }
    }

    /**
     * Scheme and host are compared case-insensitively, and a null host yields false. The path must
     * match "/callback" exactly and is case-sensitive, so "/callback/" is rejected.
     */
    private fun URI.isAuthCallback(): Boolean =
        scheme.equals("brivofen", ignoreCase = true) &&
            host.equals("auth", ignoreCase = true) &&
            path == "/callback"

    private companion object {
        // Opt-in switch for the loopback (RFC 8252 §7.3) callback channel.
        const val LOOPBACK_PROPERTY = "vaultvpn.auth.loopback"
        /** Single serial thread for the launcher's Keychain round-trips (see [keychainDispatcher]). */
        const val KEYCHAIN_THREAD_NAME = "vaultvpn-auth-keychain"

        /**
         * A stable error code that collectors can match on, separate from the human-readable
         * description.
         */
        const val LOOPBACK_REFUSAL_ERROR = "loopback_redirect_unsupported"
        const val LOOPBACK_REFUSAL_DESCRIPTION =
            "loopback sign-in received an authorization code, but AuthRepository." +
                "exchangeCodeForTokens hardcodes redirect_uri=brivofen://auth/callback, " +
                "so the exchange would fail with invalid_grant. Thread the redirect URI " +
                "through exchangeCodeForTokens (and WebAuthResult.Success) and have the " +
                "backend whitelist http://127.0.0.1:<port>/callback per RFC 8252 §7.3. Until " +
                "then, sign in from the packaged .app, which receives the brivofen:// callback."
    }
}
