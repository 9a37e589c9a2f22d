/*
 * Chooses the API endpoint the app talks to. The configured base ([onDeviceApiNoProxy]) is used
 * while it answers; when it doesn't, the endpoint that answered last time, the proxy directory's
 * endpoints and the bootstrap forwarders are tried in that order, and the first that answers is
 * used and cached. With no alternative configured or cached (the `local` environment), the
 * configured base is used without any network request.
 */
package com.brivofen.data.network.proxy

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class ApiEndpointResolver(
    private val cache: ApiEndpointCacheStore,
    private val directoryFetcher: EndpointDirectoryFetcher,
    private val probeClient: HttpClient,
    private val countryProvider: CountryProvider,
    onDeviceApiNoProxy: String,
    onDeviceWebBase: String,
    /** Reuse the cached endpoint without probing while it is younger than [CACHE_TTL_MS]. */
    private val probeCacheEnabled: Boolean,
    private val bootstrapForwarders: List<String>,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val configuredApiBase = withSlash(onDeviceApiNoProxy)
    private val configuredWebBase = withSlash(onDeviceWebBase)
    private val mutex = Mutex()

    /** The API base requests go to; the configured one until [resolve] finds otherwise. */
    @Volatile
    var currentApiBase: String = configuredApiBase
        private set

    @Volatile
    private var resolved = false

    /** Whether requests go to an endpoint other than the configured base. */
    val usingMirror: Boolean get() = currentApiBase != configuredApiBase

    /** Picks the API endpoint (see the file comment) and returns its base URL. */
    suspend fun resolve(): String = mutex.withLock {
        currentApiBase = pick()
        resolved = true
        currentApiBase
    }

    /** [url] moved from the configured API base onto [currentApiBase]; other URLs unchanged. */
    fun rewrite(url: String): String {
        val base = currentApiBase
        if (base == configuredApiBase || !url.startsWith(configuredApiBase)) return url
        return base + url.removePrefix(configuredApiBase)
    }

    /** The website base that goes with the API endpoint in use: a mirror serves both. */
    suspend fun resolveWebBaseUrl(): String {
        if (!resolved) resolve()
        return if (usingMirror) currentApiBase else configuredWebBase
    }

    /** The base for web pages opened in the browser; the same origin as [resolveWebBaseUrl]. */
    suspend fun resolveWebPageBaseUrl(): String = resolveWebBaseUrl()

    /** [link] on the configured website moved onto the web base in use; other links unchanged. */
    suspend fun mirrorWebLink(link: String): String {
        val webBase = resolveWebBaseUrl()
        if (webBase == configuredWebBase || !link.startsWith(configuredWebBase)) return link
        return webBase + link.removePrefix(configuredWebBase)
    }

    /** Re-resolves every [MAINTAIN_INTERVAL_MS] for as long as the caller runs it. */
    suspend fun maintainLinkMirror(): Nothing {
        while (true) {
            delay(MAINTAIN_INTERVAL_MS)
            try {
                resolve()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The next round tries again; the endpoint in use stays.
            }
        }
    }

    private suspend fun pick(): String {
        val cached = cache.cachedBase()?.let(::withSlash)
        if (cached == null && bootstrapForwarders.isEmpty() && !directoryFetcher.hasSources()) {
            return configuredApiBase
        }
        if (probeCacheEnabled && cached != null && nowMillis() - cache.cachedAtMillis() < CACHE_TTL_MS) {
            return cached
        }
        if (answers(configuredApiBase)) {
            if (cached != null) cache.clear()
            return configuredApiBase
        }
        if (cached != null && answers(cached)) return remember(cached)
        val directory = directoryFetcher.fetch(countryProvider.isoCountry()).map(::withSlash)
        for (candidate in (directory + bootstrapForwarders.map(::withSlash)).distinct()) {
            if (candidate != configuredApiBase && candidate != cached && answers(candidate)) return remember(candidate)
        }
        return configuredApiBase
    }

    private suspend fun remember(base: String): String {
        cache.save(base, nowMillis())
        return base
    }

    /** Any HTTP answer below 500 within [PROBE_TIMEOUT_MS] counts: the endpoint is reachable. */
    private suspend fun answers(base: String): Boolean = try {
        withTimeoutOrNull(PROBE_TIMEOUT_MS) { probeClient.get(base).status.value < 500 } == true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val PROBE_TIMEOUT_MS = 5_000L
        const val CACHE_TTL_MS = 6 * 60 * 60_000L
        const val MAINTAIN_INTERVAL_MS = 15 * 60_000L

        fun withSlash(base: String): String = base.trimEnd('/') + "/"
    }
}
