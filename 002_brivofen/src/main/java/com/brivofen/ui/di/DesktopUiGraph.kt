/*
 * Builds the whole desktop dependency graph as one Kotlin object, so every property initializer
 * and init block runs once, top to bottom, the first time the object is touched. Shared pieces are
 * created first: the OkHttp engine, the secure and preference stores, the token manager and the
 * endpoint resolver. Several HTTP clients are built on top of them and handed to the API,
 * repository and platform objects further down. Tunnel-dependent parts (server key cache,
 * real-delay sweeper) exist only when an embedded tunnel could be created, and downstream
 * consumers receive null otherwise. After construction, `bootstrap` starts diagnostics, the
 * background watchers and the updater, and must be called once the graph is in use.
 */
package com.brivofen.ui.di

import androidx.compose.runtime.Composable
import com.brivofen.data.auth.AccountAuthApi
import com.brivofen.data.auth.AuthApi
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.DeviceMetadataDeviceInfoSource
import com.brivofen.data.auth.SessionCheckRoutes
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.auth.web.WebAuthFlow
import com.brivofen.data.billing.BillingApi
import com.brivofen.data.billing.BillingPublicApi
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PaymentRegionGate
import com.brivofen.data.billing.PendingPurchaseStore
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.db.AppDatabase
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.devices.DevicesApi
import com.brivofen.data.devices.DevicesPublicApi
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.diagnostics.FileDiagnosticLogStorage
import com.brivofen.data.geolocation.GeolocationApi
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.install.InstallCodesApi
import com.brivofen.data.install.InstallCodesPublicApi
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.network.ktor.DesktopDeviceMetadata
import com.brivofen.data.network.ktor.TokenManagerBearerTokenSource
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.ktor.createGeolocationHttpClient
import com.brivofen.data.network.ktor.createPublicHttpClient
import com.brivofen.data.network.ktor.devicePlatform
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.push.NotificationPromptStore
import com.brivofen.data.push.createGuardedHttpClient
import com.brivofen.data.push.createSessionCheckHttpClient
import com.brivofen.data.realdelay.DesktopServerKeyVault
import com.brivofen.data.realdelay.OkHttpProxiedHttpFactory
import com.brivofen.data.realdelay.ProbeKeyFetcher
import com.brivofen.data.realdelay.RealDelayMeasurer
import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.serverKeyOwner
import com.brivofen.data.referral.PendingReferralStore
import com.brivofen.data.referral.ReferralApi
import com.brivofen.data.referral.ReferralIntroStore
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.data.referral.ReferralSnapshotStore
import com.brivofen.data.review.ReviewPromptStore
import com.brivofen.data.server.AutoSpreadStore
import com.brivofen.data.server.ConnectScoring
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.DerivedNodeStateReset
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.PreferencesAutoSpreadStore
import com.brivofen.data.server.PreferencesFailureCooldownStore
import com.brivofen.data.server.PreferencesLastGoodConnectionStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.createDesktopSecureStore
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.RealSubscriptionSource
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.trial.TrialApi
import com.brivofen.data.trial.TrialDeviceSignals
import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.network.DesktopNetworkMonitor
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.install.DesktopQrEncoder
import com.brivofen.ui.install.QrEncoder
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.map.MapHost
import com.brivofen.ui.map.SharedMapHost
import com.brivofen.ui.platform.AppConfig
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.platform.DesktopAppConfig
import com.brivofen.ui.platform.DesktopExternalUrlOpener
import com.brivofen.ui.platform.DesktopSupportPlatform
import com.brivofen.ui.platform.DesktopVpnController
import com.brivofen.ui.platform.DesktopWebAuthLauncher
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.platform.NotificationPermissionGate
import com.brivofen.ui.platform.UnavailableBiometricGate
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.platform.macos.MacOsProcessActivity
import com.brivofen.ui.platform.tunnel.AppTrafficProxySelector
import com.brivofen.ui.platform.tunnel.DesktopRealDelayEngine
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.TunnelProxySelector
import com.brivofen.ui.platform.update.DesktopUpdater
import com.brivofen.ui.platform.update.UpdateChannel
import com.brivofen.ui.platform.update.UpdateSignature
import com.brivofen.ui.platform.windows.WindowsPowerThrottling
import com.brivofen.ui.push.PushGraph
import com.brivofen.ui.support.DiagnosticEventRecorder
import com.brivofen.ui.support.SupportPlatform
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.ConnectKeyDebug
import com.brivofen.vpn.VpnConnectionState
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import okhttp3.ConnectionPool

/**
 * Desktop (JVM) composition root: builds and wires the app-wide dependency graph.
 */
object DesktopUiGraph : UiGraph {

    /**
     * Kept with its concrete type so desktop-only fields (proxy directory lists, update key and
     * manifest origin) can be read further down, while `appConfig` exposes only the shared
     * interface.
     */
    private val desktopAppConfig = DesktopAppConfig()
    override val appConfig: AppConfig = desktopAppConfig
    /**
     * A SupervisorJob lets one failing child coroutine fail without cancelling the other
     * long-lived jobs that every repository and watcher launches in this scope.
     */
    override val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Shared OkHttp engine; app traffic is routed through [AppTrafficProxySelector].
    private val engine: HttpClientEngine = OkHttp.create {
        // Every client built on `engine` inherits this selector, so proxy routing for normal API
        // traffic is decided in one place.
        config { proxySelector(AppTrafficProxySelector) }
    }
    // Unauthenticated client without endpoint rewriting, handed to the endpoint resolver.
    private val probeClient = HttpClient(OkHttp) {
        engine { config { proxySelector(AppTrafficProxySelector) } }
        // Installing HttpTimeout lets the resolver set per-request timeouts, and `expectSuccess =
        // false` means non-2xx responses come back as values instead of thrown exceptions, so
        // probing code can inspect failing endpoints.
        install(HttpTimeout)
        expectSuccess = false
    }
    private val secureStore = createDesktopSecureStore()
    private val authPreferencesStore = DesktopPreferencesStore.shared("auth_preferences")
    /**
     * The token manager is the single owner of credentials: the bearer source, device metadata,
     * key-cache owner id and cold-start read all go through this one instance, so a token change
     * is seen everywhere.
     */
    private val tokenManager = TokenManager(secureStore, authPreferencesStore, Dispatchers.IO)
    private val deviceMetadata = DesktopDeviceMetadata(tokenManager, appConfig.versionName)
    private val bearerTokenSource = TokenManagerBearerTokenSource(tokenManager)
    /**
     * The preference factory is passed as a function reference so the resolver can open its own
     * named stores. It must exist before any API client below, because each of those clients is
     * given it to resolve endpoints.
     */
    override val apiEndpointResolver: ApiEndpointResolver = buildApiEndpointResolver(
        probeClient, DesktopPreferencesStore.Companion::shared, DesktopCountryProvider(),
        apiBaseUrl = appConfig.apiBaseUrl,
        webBaseUrl = appConfig.webBaseUrl,
        primaryCsv = desktopAppConfig.proxyDirectoryPrimaryCsv,
        fallbackCsv = desktopAppConfig.proxyDirectoryFallbackCsv,
        bootstrapCsv = desktopAppConfig.proxyBootstrapForwardersCsv,
    )
    /**
     * Every client here shares the same engine, resolver, bearer source and metadata, and differs
     * only in the factory used to build it, so switching a feature to another client type means
     * changing only its factory call.
     */
    private val authenticatedClient = createAuthenticatedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false,
    )
    // Live-key fetch client (guarded).
    private val probeKeyClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false,
    )
    // Referral calls: guarded client.
    private val referralClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false,
    )
    // Whitelist quota calls: guarded client.
    private val whitelistQuotaClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false,
    )
    // Trial calls: guarded client.
    private val trialClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false,
    )
    /**
     * The public client gets no bearer source, so calls made through it carry no token; endpoint
     * resolution and device metadata still apply.
     */
    private val publicClient = createPublicHttpClient(engine, apiEndpointResolver, deviceMetadata, false)
    // Unauthenticated account API.
    private val accountAuthApi = AccountAuthApi(publicClient, appConfig.apiBaseUrl)

    /**
     * The platform value comes from the OS detected at runtime, so the same graph reports a
     * different platform on each desktop OS.
     */
    override val deviceInfoSource: DeviceInfoSource = DeviceMetadataDeviceInfoSource(
        deviceMetadata = deviceMetadata,
        devicePlatform = devicePlatform(DesktopOs.current),
    )
    /**
     * Session checks use their own client built by `createSessionCheckHttpClient`, separate from
     * `authenticatedClient`, but they still go through the same resolver and token source.
     */
    override val authRepository: AuthRepository = AuthRepository(
        AuthApi(authenticatedClient, appConfig.apiBaseUrl),
        accountAuthApi,
        tokenManager,
        deviceInfoSource,
        null,
        SessionCheckRoutes(
            AuthApi(
                createSessionCheckHttpClient(
                    engine,
                    apiEndpointResolver,
                    bearerTokenSource,
                    deviceMetadata,
                    false,
                ),
                appConfig.apiBaseUrl,
            ),
        ),
    )

    private val database: AppDatabase = databaseBuilder.build()
    /**
     * `createOrNull` may return null. Each tunnel-dependent object below checks this value, so a
     * missing tunnel disables features instead of failing construction.
     */
    private val desktopTunnel = DesktopTunnel.createOrNull()
    internal val tunnelAvailable = desktopTunnel != null
    // Server key cache exists only when the embedded tunnel is available.
    private val serverKeyCache: ServerKeyCache? = desktopTunnel?.let {
        // The owner id is read through a lambda on each use, so the cache follows whichever
        // account `tokenManager` holds at that moment rather than the one present at startup.
        ServerKeyCache(
            vault = DesktopServerKeyVault(secureStore),
            ownerIdProvider = { serverKeyOwner(tokenManager) },
            scope = appScope,
            log = { UiLog.d("RealDelay: $it") },
        )
    }
    override val serverRepository: ServerRepository
    /**
     * A separate key-fetch API is given only when the key cache exists; without a tunnel both
     * `keyCache` and `keyFetchApi` are null.
     */
    init {
        val serverApi = ServerApi(authenticatedClient, appConfig.apiBaseUrl)
        val serverDao = database.vpnServerDao()
        // Live keys are fetched over the guarded client.
        serverRepository = ServerRepository(
            serverApi, serverDao, appScope, serverKeyCache,
            keyFetchApi = if (serverKeyCache != null) ServerApi(probeKeyClient, appConfig.apiBaseUrl) else null,
        )
    }
    private val latencyProbe: LatencyProbe = JvmLatencyProbe()
    /**
     * The same `latencyProbe` instance is later given to `ConnectScoring`, so tracker measurements
     * and scoring probes share one prober.
     */
    override val serverLatencyTracker: ServerLatencyTracker = ServerLatencyTracker(latencyProbe, appScope)
    override val multiHopPairRepository: MultiHopPairRepository = MultiHopPairRepository(database.multiHopPairDao())
    override val devicesRepository: DevicesRepository = DevicesRepository(
        api = DevicesApi(authenticatedClient, appConfig.apiBaseUrl),
        publicApi = DevicesPublicApi(publicClient, appConfig.apiBaseUrl),
        tokenManager = tokenManager,
    )
    override val installCodesRepository: InstallCodesRepository = InstallCodesRepository(
        api = InstallCodesApi(authenticatedClient, appConfig.apiBaseUrl),
        publicApi = InstallCodesPublicApi(publicClient, appConfig.apiBaseUrl),
        authRepository = authRepository,
        deviceInfoSource = deviceInfoSource,
    )
    // Subscription/billing over the backend; desktop has no store billing.
    override val billingRepository: BillingRepository = BillingRepository(
        api = BillingApi(authenticatedClient, appConfig.apiBaseUrl),
        publicApi = BillingPublicApi(publicClient, appConfig.apiBaseUrl),
        pendingStore = PendingPurchaseStore(authPreferencesStore),
        authRepository = authRepository,
        scope = appScope,
    )
    // Referral program.
    override val referralRepository: ReferralRepository = ReferralRepository(
        api = ReferralApi(referralClient, appConfig.apiBaseUrl),
        snapshotStore = ReferralSnapshotStore(authPreferencesStore),
        introStore = ReferralIntroStore(authPreferencesStore),
        pendingRedeemStore = PendingReferralStore(authPreferencesStore),
        authRepository = authRepository,
        scope = appScope,
    )
    // Desktop uses the `none` device-signal set.
    override val trialRepository: TrialRepository = TrialRepository(
        api = TrialApi(trialClient, appConfig.apiBaseUrl),
        deviceSignals = TrialDeviceSignals.none,
        billingRepository = billingRepository,
        authRepository = authRepository,
        scope = appScope,
    )
    override val trialNoticeStore = TrialNoticeStore(authPreferencesStore)
    /**
     * Fixed true on desktop, so the trial offer is always presented as available to the UI.
     */
    override val trialStartOffered: Boolean = true
    override val subscriptionReminderStore = SubscriptionReminderStore(authPreferencesStore)
    override val reviewPromptStore = ReviewPromptStore(authPreferencesStore)
    // Tunnel-routed engine for geolocation lookups, without keeping idle connections.
    private val geolocationEngine = OkHttp.create {
        config {
            proxySelector(TunnelProxySelector)
            // A pool with zero idle connections and a one-second keep-alive drops each connection
            // after use, so no connection opened through the tunnel route lingers once the tunnel
            // state changes.
            connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        }
    }
    /**
     * Geolocation goes through `TunnelProxySelector` rather than the app traffic selector, so
     * lookups follow the tunnel route.
     */
    override val geolocationRepository: GeolocationRepository = GeolocationRepository(
        api = GeolocationApi(createGeolocationHttpClient(geolocationEngine, geolocationUserAgent(appConfig.versionName))),
    )
    /**
     * One factory call yields all six preference objects exposed below, each backed by a store the
     * factory opens by name.
     */
    private val settingsStores = buildUiSettingsStores(DesktopPreferencesStore.Companion::shared)
    override val siteBypassPreferences = settingsStores.siteBypassPreferences
    override val themePreferences = settingsStores.themePreferences
    override val autoConnectPreferences = settingsStores.autoConnectPreferences
    override val biometricPreferences = settingsStores.biometricPreferences
    override val protocolPreferences = settingsStores.protocolPreferences
    override val vaultDnsPreferences = settingsStores.vaultDnsPreferences

    // Working set: backend API plus a local copy in the secure store.
    private val workingSetStore = WorkingSetStore(
        secureStore, DesktopPreferencesStore.shared("working_set"), Dispatchers.IO,
    )
    private val workingSetApi = WorkingSetApi(authenticatedClient, publicClient, appConfig.apiBaseUrl)
    override val workingSetRepository: WorkingSetRepository = WorkingSetRepository(
        api = workingSetApi,
        cache = workingSetStore,
        resolver = apiEndpointResolver,
        scope = appScope,
        isTunnelUp = { vpnController.state.value is VpnConnectionState.Connected },
    )
    /**
     * The subscription source is fed the working set's ticket flow alongside auth and billing, so
     * tier decisions can change when any of the three changes.
     */
    override val subscriptionSource: SubscriptionSource = RealSubscriptionSource(
        authRepository,
        billingRepository,
        workingSetRepository.ticket,
        appScope,
    )
    override val paymentRegion: PaymentRegionGate = PaymentRegionGate.Unrestricted
    /**
     * `tokenProvider` is the auth preference store itself, and `history` is the auth repository,
     * so quota state is keyed to the same account data as the rest of auth.
     */
    override val whitelistQuota: WhitelistQuotaRepository = whitelistQuotaRepository(
        routes = WhitelistQuotaRoutes(WhitelistQuotaApi(whitelistQuotaClient, appConfig.apiBaseUrl)),
        tokenProvider = authPreferencesStore,
        history = authRepository,
        workingSet = workingSetRepository,
        scope = appScope,
    )
    /**
     * Gathers every repository whose data depends on entitlements, so one refresh can reach
     * servers, working set, quota and trial together; all of them must already be built, which the
     * order above ensures.
     */
    override val entitlementRefresh: EntitlementRefresh = EntitlementRefresh(
        authRepository,
        billingRepository,
        serverRepository,
        workingSetRepository,
        whitelistQuota,
        trialRepository,
        appScope,
    )
    /**
     * This block sits here because `coldStartRead` needs `workingSetRepository` and
     * `tokenManager`, both built above. Debug logging is enabled first so any connect-key logging
     * during the read already follows the chosen setting.
     */
    init {
        enableConnectKeyDebug()
        coldStartRead()
    }
    /**
     * Only the setter is private and nothing in this object assigns it, so it stays null and
     * billing goes through `billingRepository`.
     */
    override var storeBilling: StoreBilling? = null // no Google Play store on desktop
        private set
    /**
     * These three stores are shared instances: the planner, the VPN controller, the real-delay
     * sweeper and the node reset all receive the same objects, so failures or successes recorded
     * by one are seen by the others.
     */
    private val lastGoodConnectionStore: LastGoodConnectionStore =
        PreferencesLastGoodConnectionStore(DesktopPreferencesStore.shared("last_good_connection"))
    private val failureCooldownStore: FailureCooldownStore =
        PreferencesFailureCooldownStore(DesktopPreferencesStore.shared("failure_cooldown"))
    private val autoSpreadStore: AutoSpreadStore =
        PreferencesAutoSpreadStore(DesktopPreferencesStore.shared("auto_spread"))
    /**
     * The availability lambda reads `networkMonitor`, which is assigned further down, so the
     * tracker must not call it during construction.
     */
    private val realDelayTracker = RealDelayTracker(appScope, { networkMonitor.isNetworkAvailable.value })
    /**
     * One `UpdateSignature` instance is given both to the update channel and to the updater
     * itself, so manifest and download checks use the same public key.
     */
    private val updateSignature = UpdateSignature(
        desktopAppConfig.updatePublicKeyBase64,
        desktopAppConfig.updateSelfTestBase64,
    )
    /**
     * `quiesce` lets the updater disconnect the tunnel before installing, and the updater home
     * resolves to the `updates` subdirectory each time it is asked.
     */
    private val desktopUpdater = DesktopUpdater(
        appScope,
        appConfig.versionName,
        UpdateChannel(
            proxyDirectoryPrimaryCsv = desktopAppConfig.proxyDirectoryPrimaryCsv,
            proxyDirectoryFallbackCsv = desktopAppConfig.proxyDirectoryFallbackCsv,
            updateManifestOriginUrl = desktopAppConfig.updateManifestOriginUrl,
            updateSignature = updateSignature,
        ),
        updateSignature,
        updaterHome = { DesktopAppPaths.subdir("updates") },
        quiesce = ::quiesceForUpdate,
    )
    internal val updater: DesktopUpdater
        get() = desktopUpdater

    /**
     * The logging callback receives a producer and builds the message only when it calls it, so
     * the planner can decide when to pay for string building.
     */
    override val connectionCandidatePlanner: ConnectionCandidatePlanner = ConnectionCandidatePlanner(
        lastGoodConnectionStore,
        failureCooldownStore,
        autoSpreadStore,
        { produce -> UiLog.d("ConnectSpread: ${produce()}") },
        realDelayTracker,
    )
    override val countryProvider: CountryProvider = DesktopCountryProvider()
    private val connectScoring = ConnectScoring(
        connectionCandidatePlanner,
        serverLatencyTracker,
        latencyProbe,
        { UiLog.d(it) },
    )
    /**
     * `tunnel` may be null here. The controller gets the same stores, planner and key cache as the
     * sweeper, and `WorkingSetConnectSource` wraps the working set for access-slot planning.
     */
    override val vpnController = DesktopVpnController(
        tunnel = desktopTunnel,
        serversSource = serverRepository,
        protocolPreferences = protocolPreferences,
        vaultDnsPreferences = vaultDnsPreferences,
        siteBypassPreferences = siteBypassPreferences,
        connectionCandidatePlanner = connectionCandidatePlanner,
        accessSlotPlanSource = WorkingSetConnectSource(workingSetRepository),
        connectScoring = connectScoring,
        lastGoodStore = lastGoodConnectionStore,
        failureCooldownStore = failureCooldownStore,
        countryProvider = countryProvider,
        subscriptionSource = subscriptionSource,
        scope = appScope,
        keyCache = serverKeyCache,
    )
    /**
     * Declared after `realDelayTracker` and `workingSetRepository` reference it through lambdas,
     * which is valid only because those lambdas are called after construction.
     */
    override val networkMonitor: NetworkMonitor = DesktopNetworkMonitor(appScope)
    private val desktopExternalUrlOpener = DesktopExternalUrlOpener()
    override val externalUrlOpener: ExternalUrlOpener = desktopExternalUrlOpener

    /**
     * Support diagnostics are told whether the tunnel is embedded, using the same flag computed
     * from `createOrNull`.
     */
    override val supportPlatform: SupportPlatform = DesktopSupportPlatform(tunnelEmbedded = tunnelAvailable)
    override val mapAnimationManager = MapAnimationManager()

    /**
     * `lazy` defers creating the map host until first access, so it is not built while the rest of
     * the graph is set up.
     */
    override val mapHost: MapHost by lazy { SharedMapHost() }

    override val installCodeEvents: InstallCodeEvents = UiInstallCodeEvents
    override val qrEncoder: QrEncoder = DesktopQrEncoder()
    /**
     * This entry and the ones below have private setters that nothing here calls, so QR scanning,
     * push, notification permission and OpenFlux stay null, and the row flags stay false.
     */
    override var qrScannerOverlay: (@Composable ((String) -> Unit, () -> Unit) -> Unit)? = null
        private set
    override var push: PushGraph? = null
        private set
    override var notificationPermission: NotificationPermissionGate? = null
        private set
    override val notificationPromptStore = NotificationPromptStore(authPreferencesStore)
    override var openFlux: OpenFluxRepository? = null
        private set
    override var whitelistBypassRows: Boolean = false
        private set
    override var xdriveRows: Boolean = false
        private set

    /**
     * Real-delay measurement needs both the tunnel and the key cache. The key cache is non-null
     * exactly when the tunnel is, so either both exist or `realDelay` is null. The call sits after
     * `vpnController` and `networkMonitor` because `buildRealDelay` reads them.
     */
    override val realDelay: RealDelayGraph? =
        if (desktopTunnel != null && serverKeyCache != null) buildRealDelay(desktopTunnel, serverKeyCache) else null
    /**
     * With no tunnel, both `keyCache` and `sweeper` are null, so the reset has only the cooldown
     * store left to act on.
     */
    override val nodeStateReset: DerivedNodeStateReset = DerivedNodeStateReset(
        cooldownStore = failureCooldownStore,
        keyCache = serverKeyCache,
        sweeper = realDelay?.sweeper,
        log = { UiLog.d("NodeState: $it") },
    )

    /**
     * The web auth flow keeps its state in the secure store and signs in through the shared auth
     * repository, using the resolver for endpoint selection.
     */
    override val webAuthLauncher: DesktopWebAuthLauncher = DesktopWebAuthLauncher(
        WebAuthFlow(secureStore),
        authRepository,
        apiEndpointResolver,
        appScope,
    )

    // No OS biometric prompt on desktop; biometrics stay unavailable.
    override val biometricGate: BiometricGate = UnavailableBiometricGate()

    /** Web cabinet requests emitted by the desktop URL opener. */
    val webCabinetRequests: SharedFlow<WebCabinetRequest>
        get() = desktopExternalUrlOpener.webCabinetRequests

    /**
     * Builds the sweeper from the same tracker, planner, stores, latency tracker and VPN state the
     * rest of the graph uses. Connected server id and engine-busy state are passed as lambdas, so
     * the sweeper reads current values on each use instead of snapshots.
     */
    private fun buildRealDelay(tunnel: DesktopTunnel, keyCache: ServerKeyCache): RealDelayGraph {
        val log: (String) -> Unit = { UiLog.d("RealDelay: $it") }
        // The ping engine gets its own process from the tunnel, separate from the one the VPN
        // controller drives.
        val sweeper = RealDelaySweeper(
            RealDelaySweeper.Deps(
                DesktopRealDelayEngine(tunnel.newPingProcess(), log),
                OkHttpProxiedHttpFactory(),
                RealDelayMeasurer(),
                realDelayTracker,
                keyCache,
                ProbeKeyFetcher(serverRepository, keyCache, log = log),
                serverRepository,
                connectionCandidatePlanner,
                serverLatencyTracker,
                WorkingSetConnectSource(workingSetRepository),
                protocolPreferences,
                countryProvider,
                subscriptionSource,
                autoSpreadStore,
                lastGoodConnectionStore,
                networkMonitor,
                authRepository.isLoggedIn,
                vpnController.state,
                { vpnController.connectedServer.value?.id },
                { vpnController.isEngineBusy },
                appScope,
                log = log,
            ),
        )
        // The returned graph shares `realDelayTracker` with the connection planner, so
        // measurements taken by the sweeper are visible to planning.
        return RealDelayGraph(realDelayTracker, sweeper)
    }

    @Volatile
    private var bootstrapped = false

    /**
     * Repeated calls return at once, so diagnostics, watchers and the updater start at most once
     * per flag check. Startup order: diagnostics first, then the event recorder, then the shared
     * bootstrap, which runs the platform watchers in `afterBootstrap`.
     */
    fun bootstrap() {
        if (bootstrapped) return
        bootstrapped = true
        DiagnosticLog.install(
            storage = FileDiagnosticLogStorage(DesktopAppPaths.subdir("diagnostics")),
            scope = appScope,
        )
        // Mirrors diagnostic logging to the log file while it is enabled.
        appScope.launch(Dispatchers.IO) {
            DiagnosticLog.installed.first { it }
            DiagnosticLog.enabled.collect { DesktopLogFile.recording = it }
        }
        DiagnosticEventRecorder.start(this)
        // `vpnController` is passed as a lambda so the shared bootstrap reads the property when
        // needed. In `afterBootstrap`, the key cache and sweeper calls use safe calls and are
        // skipped when there is no tunnel.
        bootstrapGraph(
            networkMonitor = networkMonitor,
            authRepository = authRepository,
            workingSetRepository = workingSetRepository,
            apiEndpointResolver = apiEndpointResolver,
            whitelistQuota = whitelistQuota,
            scope = appScope,
            vpnController = { vpnController },
            afterBootstrap = {
                MacOsProcessActivity.followTunnel(appScope, vpnController.state)
                WindowsPowerThrottling.followTunnel(appScope, vpnController.state)
                serverKeyCache?.watchSession(authRepository.sessionLifecycle)
                realDelay?.sweeper?.start()
                nodeStateReset.watchTier(subscriptionSource, appScope)
                desktopUpdater.start()
            },
        )
    }

    // Disconnects the tunnel before an update and waits for it to settle, up to the quiesce timeout.
    private suspend fun quiesceForUpdate() {
        // Returns at once when already disconnected. Otherwise it asks for disconnect and waits
        // for the Disconnected state; after 10_000 ms (10 seconds) `withTimeoutOrNull` gives up
        // and returns null, and the update continues anyway.
        if (vpnController.state.value is VpnConnectionState.Disconnected) return
        vpnController.disconnect()
        withTimeoutOrNull(QUIESCE_TIMEOUT_MILLIS) { vpnController.state.first { it is VpnConnectionState.Disconnected } }
    }

    /**
     * This property is read only to tell packaged runs (property present) from other launches
     * (property absent).
     */
    private const val JPACKAGE_APP_PATH_PROPERTY = "jpackage.app-path"
    private const val CONNECT_KEY_DEBUG_PROPERTY = "vaultvpn.debug"
    private const val QUIESCE_TIMEOUT_MILLIS = 10_000L

    // An explicit property wins; otherwise enabled outside packaged (jpackage) builds.
    private fun enableConnectKeyDebug() {
        // `toBooleanStrictOrNull` accepts only exactly "true" or "false". For example "TRUE" or
        // "yes" give null and fall through to the packaging check, so an unpackaged run without
        // the property ends up enabled, while a packaged one ends up disabled.
        ConnectKeyDebug.enabled = System.getProperty(CONNECT_KEY_DEBUG_PROPERTY)?.toBooleanStrictOrNull()
            ?: (System.getProperty(JPACKAGE_APP_PATH_PROPERTY) == null)
    }

    private fun coldStartRead() {
        // The fully qualified name sends the call to the package-level function of the same name,
        // which takes the repository and token manager, rather than back into this member.
        com.brivofen.ui.di.coldStartRead(workingSetRepository, tokenManager)
    }
}
