/*
 * Wires the UI layer's dependency graph from factories, without holding state of its own. A
 * named-store factory builds the settings stores and the endpoint caches. Startup has two phases.
 * A blocking cold-start read loads the working set and warms the token cache. A bootstrap then
 * installs the monitors, session watchers and tunnel guards in `appScope`, and launches the
 * endpoint resolution and working-set refresh in the background.
 */
package com.brivofen.ui.di

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.network.proxy.ApiEndpointCacheStore
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.network.proxy.EndpointCsv
import com.brivofen.data.network.proxy.EndpointDirectoryCacheStore
import com.brivofen.data.network.proxy.EndpointDirectoryFetcher
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.HapticsPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.platform.disconnectTunnelWhenSessionEnds
import com.brivofen.ui.platform.disconnectTunnelWhenWhitelistQuotaExhausted
import com.brivofen.ui.util.UiLog

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Each preference class gets its own store, requested from `sharedStore` by a distinct name. Only
 * the site-bypass store reports corruption, and it does so as a warning log line.
 */
internal fun buildUiSettingsStores(sharedStore: (String) -> PreferencesStore) = UiSettingsStores(
    siteBypassPreferences = SiteBypassPreferences(
        sharedStore("site_bypass_preferences"),
        onCorruption = { detail -> UiLog.w("SiteBypass: $detail") },
    ),
    themePreferences = ThemePreferences(sharedStore("theme_preferences")),
    hapticsPreferences = HapticsPreferences(sharedStore("haptics_preferences")),
    autoConnectPreferences = AutoConnectPreferences(sharedStore("auto_connect_preferences")),
    biometricPreferences = BiometricPreferences(sharedStore("biometric_preferences")),
    protocolPreferences = ProtocolPreferences(sharedStore("protocol_preferences")),
    vaultDnsPreferences = VaultDnsPreferences(sharedStore("vault_dns_preferences")),
)

/**
 * Cold-start reads, run in order while blocking the caller: the working-set
 * load first (a failure is ignored), then the [TokenManager] cache warm-up.
 */
fun coldStartRead(
    workingSetRepository: WorkingSetRepository,
    tokenManager: TokenManager,
) {
    // `runBlocking` holds the calling thread until both suspend steps finish, so on return the
    // working set load has completed or failed and the token cache is initialised.
    runBlocking {
        // `runCatching` discards any exception from `load()`, so the cache warm-up always runs. An
        // exception from `initializeCache()` is not caught and propagates to the caller.
        runCatching { workingSetRepository.load() }
        tokenManager.initializeCache()
    }
}

/**
 * Starts network monitoring, the session watchers and the tunnel guards, runs
 * the platform extras, then resolves the API endpoint and refreshes the
 * working set in the background. Failures of either background step are
 * swallowed.
 */
fun bootstrapGraph(
    networkMonitor: NetworkMonitor,
    authRepository: AuthRepository,
    workingSetRepository: WorkingSetRepository,
    apiEndpointResolver: ApiEndpointResolver,
    whitelistQuota: WhitelistQuotaRepository,
    subscriptionSource: SubscriptionSource,
    appScope: CoroutineScope,
    vpnController: () -> VpnController,
    platformExtras: () -> Unit,
) {
    // These steps run synchronously on the caller's thread, and only the final block is deferred.
    // The quota guard calls `vpnController()` once here to read `state`, while the other uses keep
    // the lambda.
    networkMonitor.startMonitoring()
    // The working set and the session-end guard below both consume the same `sessionLifecycle`
    // from `authRepository`.
    workingSetRepository.watchSession(authRepository.sessionLifecycle)
    authRepository.watchSession(appScope)
    // The guard is a global subscription, so it lives in [appScope].
    disconnectTunnelWhenSessionEnds(
        appScope,
        authRepository.sessionLifecycle,
        vpnController,
    )
    // Tunnel off once the whitelist quota is exhausted.
    disconnectTunnelWhenWhitelistQuotaExhausted(
        scope = appScope,
        connectionState = vpnController().state,
        quota = { whitelistQuota },
        controller = vpnController,
        subscription = { subscriptionSource },
    )
    // Platform extras run only after every watcher and guard is installed, and before the
    // background work is launched.
    platformExtras()
    // Best-effort bootstrap reads; a failure must not tear down the bootstrap.
    appScope.launch {
        // Each step has its own `runCatching`, so a failed resolve does not stop the refresh. The
        // two steps run sequentially in one coroutine, so the refresh starts only after the
        // resolve returns or fails.
        runCatching { apiEndpointResolver.resolve() }
        runCatching { workingSetRepository.refresh(cutoverFired = false) }
    }
}

/**
 * Both cache stores request a store named "api_endpoint_cache" and share the same seed.
 * `apiBaseUrl` also becomes `onDeviceApiNoProxy`. Only the forwarders CSV is parsed here, while
 * the primary and fallback CSVs go to the fetcher as raw strings.
 */
internal fun buildApiEndpointResolver(
    probeClient: HttpClient,
    preferencesStoreFactory: (String) -> PreferencesStore,
    countryProvider: CountryProvider,
    apiBaseUrl: String,
    webBaseUrl: String,
    directoryPrimaryCsv: String,
    directoryFallbackCsv: String,
    bootstrapForwardersCsv: String,
) = ApiEndpointResolver(
    cache = ApiEndpointCacheStore(
        preferencesStore = preferencesStoreFactory("api_endpoint_cache"),
        seedApiBase = apiBaseUrl,
    ),
    directoryFetcher = EndpointDirectoryFetcher(
        probeClient = probeClient,
        primaryCsv = directoryPrimaryCsv,
        fallbackCsv = directoryFallbackCsv,
        directoryCache = EndpointDirectoryCacheStore(
            preferencesStore = preferencesStoreFactory("api_endpoint_cache"),
            seedApiBase = apiBaseUrl,
        ),
    ),
    probeClient = probeClient,
    countryProvider = countryProvider,
    onDeviceApiNoProxy = apiBaseUrl,
    onDeviceWebBase = webBaseUrl,
    probeCacheEnabled = true,
    bootstrapForwarders = EndpointCsv.parse(bootstrapForwardersCsv),
)
