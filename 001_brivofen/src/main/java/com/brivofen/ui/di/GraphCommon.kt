/*
 * Assembles the UI layer's startup graph: it builds the settings stores from a name-keyed store
 * factory, does a blocking cold-start read, starts the background watchers and builds the API
 * endpoint resolver. The working-set repository and auth session lifecycle pass through both
 * startup functions. bootstrapGraph starts its watchers synchronously and then does network work
 * in a coroutine on the app scope. In the resolver, the endpoint cache and the directory cache
 * both open the store named "api_endpoint_cache" with the same base URL.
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
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.platform.disconnectTunnelWhenSessionEnds
import com.brivofen.ui.util.UiLog

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Each preference class gets its own store name from the factory. Only the site-bypass preferences
 * also receive a callback, which logs its messages as warnings.
 */
internal fun buildUiSettingsStores(
    sharedStore: (String) -> PreferencesStore,
): UiSettingsStores = UiSettingsStores(
    siteBypass = SiteBypassPreferences(
        sharedStore("site_bypass_preferences")
    ) { UiLog.w("SiteBypass: $it") },
    theme = ThemePreferences(sharedStore("theme_preferences")),
    autoConnect = AutoConnectPreferences(sharedStore("auto_connect_preferences")),
    biometric = BiometricPreferences(sharedStore("biometric_preferences")),
    protocol = ProtocolPreferences(sharedStore("protocol_preferences")),
    vaultDns = VaultDnsPreferences(sharedStore("vault_dns_preferences")),
)

/** Synchronously loads the working set and initializes the token cache.
 *  A failed working-set load is ignored. */
internal fun coldStartRead(
    workingSetRepository: WorkingSetRepository,
    tokenManager: TokenManager,
) {
    // runBlocking holds the calling thread until both steps finish, so the cache is initialized by
    // the time this returns.
    runBlocking {
        // runCatching swallows a load failure so the token cache is still initialized; an
        // exception from initializeCache is not caught and reaches the caller.
        runCatching { workingSetRepository.load() }
        tokenManager.initializeCache()
    }
}

/** Starts monitoring and session watchers, then resolves the API endpoint and
 *  refreshes the working set in the background; failures of either are ignored. */
internal fun bootstrapGraph(
    networkMonitor: NetworkMonitor,
    authRepository: AuthRepository,
    workingSetRepository: WorkingSetRepository,
    apiEndpointResolver: ApiEndpointResolver,
    appScope: CoroutineScope,
    vpnController: () -> VpnController,
    platformExtras: () -> Unit,
) {
    // These calls run in order on the caller's thread before any background work is launched.
    networkMonitor.startMonitoring()
    workingSetRepository.watchSession(authRepository.sessionLifecycle)
    authRepository.watchSession(appScope)
    // The VPN controller is passed as a lambda, so it is only obtained when that function invokes
    // it, not while the graph is being built.
    disconnectTunnelWhenSessionEnds(appScope, authRepository.sessionLifecycle, vpnController)
    platformExtras()
    // launch returns at once, so bootstrapGraph does not wait for the network steps to finish.
    appScope.launch {
        runCatching { apiEndpointResolver.resolve() }
        // The refresh starts only after resolve has returned or thrown, and its own failure is
        // discarded in the same way.
        runCatching { workingSetRepository.refresh(false) }
    }
}

/** Builds the [ApiEndpointResolver], injecting the endpoints parsed from
 *  [bootstrapForwardersCsv] as bootstrap candidates. */
internal fun buildApiEndpointResolver(
    probeClient: HttpClient,
    preferencesStoreFactory: (String) -> PreferencesStore,
    countryProvider: CountryProvider,
    apiBaseUrl: String,
    webBaseUrl: String,
    directoryPrimaryCsv: String,
    directoryFallbackCsv: String,
    bootstrapForwardersCsv: String,
): ApiEndpointResolver = ApiEndpointResolver(
    cacheStore = ApiEndpointCacheStore(
        preferencesStoreFactory("api_endpoint_cache"),
        apiBaseUrl,
    ),
    directoryFetcher = EndpointDirectoryFetcher(
        client = probeClient,
        primaryCsv = directoryPrimaryCsv,
        fallbackCsv = directoryFallbackCsv,
        cache = EndpointDirectoryCacheStore(
            preferencesStoreFactory("api_endpoint_cache"),
            apiBaseUrl,
        ),
    ),
    probeClient = probeClient,
    countryProvider = countryProvider,
    defaultApiBaseUrl = apiBaseUrl,
    defaultWebBaseUrl = webBaseUrl,
    isProduction = true,
    bootstrapForwardersList = EndpointCsv.parse(bootstrapForwardersCsv),
)
