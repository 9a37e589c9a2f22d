/*
 * Builds the desktop application's whole object graph once, as a Kotlin singleton whose properties
 * are initialised top to bottom in declaration order. Config feeds the token manager and device
 * metadata. These feed the HTTP clients that share one proxied OkHttp engine, and the clients feed
 * the API wrappers, repositories and stores, which meet in the VPN controller, the real-delay
 * sweeper and the updater. The tunnel engine may be absent, so the server-key cache, the key-probe
 * API and the real-delay graph are then null. Several lambdas read properties declared further
 * down, so they must not run before construction ends. After construction, bootstrap starts the
 * long-running subsystems once.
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
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.PreferencesAutoSpreadStore
import com.brivofen.data.server.PreferencesFailureCooldownStore
import com.brivofen.data.server.PreferencesLastGoodConnectionStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.SecureStore
import com.brivofen.data.storage.createDesktopSecureStore
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.RealSubscriptionSource
import com.brivofen.data.subscription.SubscriptionSource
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
import com.brivofen.ui.platform.currentLocaleTag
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
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.ConnectKeyDebug
import com.brivofen.vpn.VpnConnectionState
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import okhttp3.ConnectionPool
import java.util.concurrent.TimeUnit

/**
 * The macOS / Windows [UiGraph]. This object builds every shared repository/controller eagerly at
 * construction; [bootstrap] then starts the cross-cutting subsystems.
 */
internal object DesktopUiGraph : UiGraph {

    /**
     * Kept as the concrete type so the proxy directory lists, update key, self-test data and
     * manifest URL stay reachable; the rest of the app sees only the AppConfig interface.
     */
    private val desktopAppConfig = DesktopAppConfig()
    override val appConfig: AppConfig = desktopAppConfig

    /**
     * SupervisorJob means a failing child coroutine does not cancel its siblings or the scope.
     * Every repository, tracker and subsystem below receives this same scope.
     */
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The engine shared by the API clients; [AppTrafficProxySelector] chooses the proxy for the
     * app's own traffic.
     */
    private val engine: HttpClientEngine = OkHttp.create {
        // One engine, and so one connection pool and one proxy choice, is shared by the
        // authenticated, guarded, session-check and public clients built below.
        config { proxySelector(AppTrafficProxySelector) }
    }

    /** A bare client with timeouts, used by the API endpoint resolver. */
    private val probeClient = HttpClient(OkHttp) {
        // Unlike the shared engine, this client builds its own OkHttp engine, but it routes
        // through the same app-traffic proxy selector.
        engine { config { proxySelector(AppTrafficProxySelector) } }
        // The HttpTimeout plugin is installed so that per-request timeouts can be set on calls
        // made through this client.
        install(HttpTimeout)
        // With expectSuccess off, non-2xx replies come back as ordinary responses and are not
        // thrown as exceptions, so the resolver can inspect the status itself.
        expectSuccess = false
    }

    /**
     * The secure store is shared by the token manager, the server-key vault, the working-set store
     * and the web auth flow.
     */
    private val secureStore: SecureStore = createDesktopSecureStore()
    /**
     * The "auth_preferences" store also backs the pending-purchase, referral, reminder,
     * review-prompt and notification-prompt stores below, so they all share one named preferences
     * file.
     */
    private val authPreferencesStore = DesktopPreferencesStore.shared("auth_preferences")
    /**
     * Token storage work is given Dispatchers.IO so that reads and writes stay off the default
     * pool.
     */
    private val tokenManager = TokenManager(secureStore, authPreferencesStore, Dispatchers.IO)
    /**
     * Device metadata reads from the token manager and carries the app version; every client below
     * receives it.
     */
    private val deviceMetadata = DesktopDeviceMetadata(tokenManager, appConfig.versionName)
    /**
     * Adapts the token manager so that clients can fetch bearer tokens; the public client is the
     * only one built without it.
     */
    private val bearerTokenSource = TokenManagerBearerTokenSource(tokenManager)

    /**
     * The resolver has to exist before any API client, because each client takes it. It gets a
     * factory for named preference stores, through a method reference, so it can keep its own
     * state.
     */
    override val apiEndpointResolver: ApiEndpointResolver = buildApiEndpointResolver(
        probeClient,
        DesktopPreferencesStore.Companion::shared,
        DesktopCountryProvider(),
        appConfig.apiBaseUrl,
        appConfig.webBaseUrl,
        desktopAppConfig.proxyDirectoryPrimaryCsv,
        desktopAppConfig.proxyDirectoryFallbackCsv,
        desktopAppConfig.proxyBootstrapForwardersCsv,
    )

    /**
     * The trailing false is passed the same way to all four client builders and to the
     * session-check client.
     */
    private val authenticatedClient = createAuthenticatedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata,
        false
    )
    /**
     * A guarded client kept apart from referralClient, used only for the server-key probe API;
     * both share the same engine.
     */
    private val probeKeyClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata,
        false
    )
    private val referralClient: HttpClient = createGuardedHttpClient(
        engine, apiEndpointResolver, bearerTokenSource, deviceMetadata,
        false
    )
    private val publicClient: HttpClient = createPublicHttpClient(
        engine, apiEndpointResolver, deviceMetadata,
        false
    )
    /**
     * Account endpoints go through the public client, so these calls carry no bearer token.
     */
    private val accountAuthApi = AccountAuthApi(publicClient, appConfig.apiBaseUrl)

    override val deviceInfoSource: DeviceInfoSource =
        DeviceMetadataDeviceInfoSource(deviceMetadata, devicePlatform(DesktopOs.current))

    /**
     * No session checker is wired on desktop. Session checks instead use SessionCheckRoutes over a
     * session-check client built just for them.
     */
    override val authRepository = AuthRepository(
        AuthApi(authenticatedClient, appConfig.apiBaseUrl),
        accountAuthApi,
        tokenManager,
        deviceInfoSource,
        sessionChecker = null,
        sessionCheckRoutes = SessionCheckRoutes(
            AuthApi(
                createSessionCheckHttpClient(engine, apiEndpointResolver, bearerTokenSource, deviceMetadata, false),
                appConfig.apiBaseUrl
            )
        )
    )

    /**
     * A single database instance; its DAOs feed the server and multi-hop repositories.
     */
    private val database: AppDatabase = databaseBuilder.build()

    /**
     * This is null when the tunnel engine cannot be created. Every consumer below takes the
     * nullable value, and the app keeps running without the tunnel.
     */
    private val desktopTunnel: DesktopTunnel? = DesktopTunnel.createOrNull()

    /** Whether the desktop tunnel engine could be created. */
    internal val tunnelAvailable: Boolean = desktopTunnel != null

    /** The probe server-key cache, built only when the tunnel engine is available. */
    private val serverKeyCache: ServerKeyCache? = desktopTunnel?.let {
        // ownerProvider is a lambda, so the owner is worked out from the token manager each time
        // it is called, not fixed at construction.
        ServerKeyCache(
            vault = DesktopServerKeyVault(secureStore),
            ownerProvider = { serverKeyOwner(tokenManager) },
            appScope = appScope,
            log = { UiLog.d("RealDelay: $it") },
        )
    }

    /**
     * keyProbeApi exists exactly when serverKeyCache does, that is only with a tunnel, and it uses
     * the dedicated probeKeyClient.
     */
    override val serverRepository = ServerRepository(
        serverApi = ServerApi(authenticatedClient, appConfig.apiBaseUrl),
        vpnServerDao = database.vpnServerDao(),
        appScope = appScope,
        serverKeyCache = serverKeyCache,
        keyProbeApi = serverKeyCache?.let { ServerApi(probeKeyClient, appConfig.apiBaseUrl) },
    )

    /**
     * One probe instance is shared by the latency tracker and by connect scoring.
     */
    private val latencyProbe: LatencyProbe = JvmLatencyProbe()

    override val serverLatencyTracker = ServerLatencyTracker(latencyProbe, appScope)

    override val multiHopPairRepository = MultiHopPairRepository(database.multiHopPairDao())

    override val devicesRepository = DevicesRepository(
        DevicesApi(authenticatedClient, appConfig.apiBaseUrl),
        DevicesPublicApi(publicClient, appConfig.apiBaseUrl),
        tokenManager
    )

    override val installCodesRepository = InstallCodesRepository(
        InstallCodesApi(authenticatedClient, appConfig.apiBaseUrl),
        InstallCodesPublicApi(publicClient, appConfig.apiBaseUrl),
        authRepository,
        deviceInfoSource
    )

    override val billingRepository = BillingRepository(
        BillingApi(authenticatedClient, appConfig.apiBaseUrl),
        BillingPublicApi(publicClient, appConfig.apiBaseUrl),
        PendingPurchaseStore(authPreferencesStore),
        authRepository,
        appScope
    )

    override val referralRepository = ReferralRepository(
        ReferralApi(referralClient, appConfig.apiBaseUrl),
        ReferralSnapshotStore(authPreferencesStore),
        ReferralIntroStore(authPreferencesStore),
        PendingReferralStore(authPreferencesStore),
        authRepository,
        appScope
    )

    override val subscriptionReminderStore = SubscriptionReminderStore(authPreferencesStore)
    override val reviewPromptStore = ReviewPromptStore(authPreferencesStore)

    /** A dedicated engine for the geolocation lookups, routed through [TunnelProxySelector]. */
    private val geolocationEngine: HttpClientEngine = OkHttp.create {
        // This engine is separate from the app-traffic engine because geolocation lookups must
        // follow the tunnel's proxy selector.
        config {
            proxySelector(TunnelProxySelector)
            // No idle connections are kept, so every lookup opens a fresh socket.
            connectionPool(
                ConnectionPool(
                    maxIdleConnections = 0,
                    keepAliveDuration = 1,
                    timeUnit = TimeUnit.SECONDS,
                )
            )
        }
    }
    /**
     * The user agent is derived from the app version.
     */
    override val geolocationRepository = GeolocationRepository(
        GeolocationApi(createGeolocationHttpClient(geolocationEngine, geolocationUserAgent(appConfig.versionName)))
    )

    /**
     * Each settings store gets its own named desktop preferences file through the factory lambda.
     */
    private val settingsStores = buildUiSettingsStores { DesktopPreferencesStore.shared(it) }
    override val siteBypassPreferences = settingsStores.siteBypassPreferences
    override val themePreferences = settingsStores.themePreferences
    override val autoConnectPreferences = settingsStores.autoConnectPreferences
    override val biometricPreferences = settingsStores.biometricPreferences
    override val protocolPreferences = settingsStores.protocolPreferences
    override val vaultDnsPreferences = settingsStores.vaultDnsPreferences

    // ---- working set ----
    private val workingSetStore = WorkingSetStore(
        secureStore, DesktopPreferencesStore.shared("working_set"), ioDispatcher = Dispatchers.IO
    )
    /**
     * Takes both the authenticated and the public client.
     */
    private val workingSetApi = WorkingSetApi(authenticatedClient, publicClient, appConfig.apiBaseUrl)
    /**
     * isConnected reads vpnController when it is called, and vpnController is declared further
     * down. The repository must therefore not invoke it during construction, before the controller
     * is assigned.
     */
    override val workingSetRepository = WorkingSetRepository(
        workingSetApi,
        workingSetStore,
        apiEndpointResolver = apiEndpointResolver,
        appScope = appScope,
        isConnected = { vpnController.state.value is VpnConnectionState.Connected },
    )

    /**
     * The subscription source also observes the working-set ticket, so workingSetRepository has to
     * be initialised first, as it is here.
     */
    override val subscriptionSource: SubscriptionSource = RealSubscriptionSource(
        authRepository = authRepository,
        billingRepository = billingRepository,
        ticket = workingSetRepository.ticket,
        appScope = appScope
    )

    /** Always unrestricted on desktop. */
    override val paymentRegion: PaymentRegionGate = PaymentRegionGate.unrestricted

    /**
     * Refreshes entitlements across auth, billing, servers and the working set, all of which are
     * built above.
     */
    override val entitlementRefresh = EntitlementRefresh(
        authRepository = authRepository,
        billingRepository = billingRepository,
        serverRepository = serverRepository,
        workingSetRepository = workingSetRepository,
        appScope = appScope
    )

    /**
     * This block runs at this exact point in the initialisation order. coldStartRead needs
     * workingSetRepository and tokenManager, which are both set above, and moving the block higher
     * would reach them before they are assigned. The debug flag is set before the cold read.
     */
    init {
        enableConnectKeyDebug()
        coldStartRead()
    }

    /**
     * These three stores each own a named preferences file. The last-good and cooldown stores are
     * shared by the planner and the VPN controller; the auto-spread store goes to the planner and
     * the sweeper.
     */
    private val lastGoodConnectionStore: LastGoodConnectionStore =
        PreferencesLastGoodConnectionStore(DesktopPreferencesStore.shared("last_good_connection"))
    private val failureCooldownStore: FailureCooldownStore =
        PreferencesFailureCooldownStore(DesktopPreferencesStore.shared("failure_cooldown"))
    private val autoSpreadStore: AutoSpreadStore =
        PreferencesAutoSpreadStore(DesktopPreferencesStore.shared("auto_spread"))
    /**
     * The lambda reads networkMonitor, which is declared below, only when called. The tracker must
     * not call it until construction has finished.
     */
    private val realDelayTracker = RealDelayTracker(appScope, isNetworkAvailable = { networkMonitor.isNetworkAvailable().value })
    /**
     * The planner hands over a message producer, and this log lambda evaluates it every time it is
     * invoked.
     */
    override val connectionCandidatePlanner = ConnectionCandidatePlanner(
        lastGoodConnectionStore, failureCooldownStore, autoSpreadStore,
        log = { produce -> UiLog.d("ConnectSpread: ${produce()}") },
        realDelayTracker = realDelayTracker,
    )
    /**
     * A second DesktopCountryProvider, separate from the one given to the endpoint resolver. It is
     * shared by the VPN controller and the sweeper.
     */
    override val countryProvider: CountryProvider = DesktopCountryProvider()
    /**
     * Scores connection candidates from the planner's state, the tracked latencies and fresh
     * probes from the shared latency probe.
     */
    private val connectScoring = ConnectScoring(connectionCandidatePlanner, serverLatencyTracker, latencyProbe) { UiLog.d(it) }

    /**
     * The tunnel may be null here. The controller also receives the nullable key cache as
     * probeKeyCache.
     */
    override val vpnController = DesktopVpnController(
        tunnel = desktopTunnel,
        serverRepository = serverRepository,
        protocolPreferences = protocolPreferences,
        vaultDnsPreferences = vaultDnsPreferences,
        siteBypassPreferences = siteBypassPreferences,
        connectionCandidatePlanner = connectionCandidatePlanner,
        workingSetConnectSource = WorkingSetConnectSource(workingSetRepository),
        connectScoring = connectScoring,
        lastGoodConnectionStore = lastGoodConnectionStore,
        failureCooldownStore = failureCooldownStore,
        countryProvider = countryProvider,
        subscriptionSource = subscriptionSource,
        appScope = appScope,
        probeKeyCache = serverKeyCache,
    )

    override val networkMonitor: NetworkMonitor = DesktopNetworkMonitor(appScope)

    /** The update signature check, built from the configured public key and self-test data. */
    private val updateSignature = UpdateSignature(
        desktopAppConfig.updatePublicKeyBase64,
        desktopAppConfig.updateSelfTestBase64,
    )

    /**
     * quiesce points to quiesceForUpdate, so the updater can bring the tunnel down before it
     * applies an update.
     */
    internal val updater: DesktopUpdater = DesktopUpdater(
        appScope = appScope,
        currentVersion = appConfig.versionName,
        channel = UpdateChannel(
            proxyDirectoryPrimaryCsv = desktopAppConfig.proxyDirectoryPrimaryCsv,
            proxyDirectoryFallbackCsv = desktopAppConfig.proxyDirectoryFallbackCsv,
            updateManifestOriginUrl = desktopAppConfig.updateManifestOriginUrl,
            signature = updateSignature,
        ),
        signature = updateSignature,
        localeTag = ::currentLocaleTag,
        quiesce = ::quiesceForUpdate,
    )

    /**
     * The support platform is told whether the tunnel engine exists.
     */
    override val supportPlatform: SupportPlatform = DesktopSupportPlatform(tunnelAvailable = tunnelAvailable)

    override val mapAnimationManager = MapAnimationManager()

    /**
     * SharedMapHost is created on first access, not during graph construction.
     */
    override val mapHost: MapHost by lazy { SharedMapHost() }

    override val installCodeEvents: InstallCodeEvents = UiInstallCodeEvents

    /** QR encoder for install codes. */
    override val qrEncoder: QrEncoder = DesktopQrEncoder()

    /**
     * Desktop leaves these optional features absent: the private setters and the absence of any
     * assignment in this object keep them null or false.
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
     * The real-delay measurement graph, built only when both the tunnel engine and the server-key
     * cache are available; null otherwise.
     */
    override val realDelay: RealDelayGraph? = run {
        val tunnel = desktopTunnel
        val keyCache = serverKeyCache
        if (tunnel != null && keyCache != null) {
            buildRealDelay(tunnel, keyCache)
        } else {
            null
        }
    }

    /**
     * Builds the sweeper from the shared tracker, key cache, repositories and stores, and pairs it
     * with the tracker. The planner and the sweeper therefore see the same real-delay
     * measurements.
     */
    private fun buildRealDelay(tunnel: DesktopTunnel, keyCache: ServerKeyCache): RealDelayGraph {
        // The same "RealDelay:" prefix as the key cache's log, shared by the engine, the key
        // fetcher and the sweeper.
        val realDelayLog: (String) -> Unit = { UiLog.d("RealDelay: $it") }
        // connectedServerId and isEngineBusy are lambdas, so the controller is queried on each
        // call. isLoggedIn is evaluated only once, here.
        val sweeper = RealDelaySweeper(
            RealDelaySweeper.Deps(
                engine = DesktopRealDelayEngine(newPingProcess = tunnel.newPingProcess(), log = realDelayLog),
                http = OkHttpProxiedHttpFactory(),
                measurer = RealDelayMeasurer(),
                tracker = realDelayTracker,
                keys = keyCache,
                probeKeys = ProbeKeyFetcher(
                    repository = serverRepository,
                    cache = keyCache,
                    log = realDelayLog,
                ),
                liveServers = serverRepository,
                candidatePlanner = connectionCandidatePlanner,
                probeStaleness = serverLatencyTracker,
                workingSetSource = WorkingSetConnectSource(workingSetRepository),
                protocolPreferences = protocolPreferences,
                countryProvider = countryProvider,
                subscriptionSource = subscriptionSource,
                autoSpreadStore = autoSpreadStore,
                lastGoodStore = lastGoodConnectionStore,
                networkMonitor = networkMonitor,
                isLoggedIn = authRepository.isLoggedIn(),
                vpnState = vpnController.state,
                connectedServerId = { vpnController.connectedServer.value?.id },
                isEngineBusy = { vpnController.isEngineBusy() },
                scope = appScope,
                log = realDelayLog,
            ),
        )
        // The sweeper is not started here; bootstrap starts it.
        return RealDelayGraph(tracker = realDelayTracker, sweeper = sweeper)
    }

    /**
     * The web auth flow stores its state in the secure store, and the launcher resolves endpoints
     * through the shared resolver.
     */
    override val webAuthLauncher: DesktopWebAuthLauncher = DesktopWebAuthLauncher(
        webAuthFlow = WebAuthFlow(secureStore),
        authRepository = authRepository,
        apiEndpointResolver = apiEndpointResolver,
        appScope = appScope
    )

    /** Desktop offers no biometric unlock. */
    override val biometricGate: BiometricGate = UnavailableBiometricGate()

    /**
     * The concrete type is kept so that webCabinetRequests can be exposed; others see only the
     * interface.
     */
    private val desktopExternalUrlOpener = DesktopExternalUrlOpener()
    override val externalUrlOpener: ExternalUrlOpener = desktopExternalUrlOpener

    /** The web-cabinet browser-open requests emitted by the external URL opener. */
    val webCabinetRequests: SharedFlow<WebCabinetRequest>
        get() = desktopExternalUrlOpener.webCabinetRequests

    /**
     * Sets the connect-key debug flag from the debug system property; without it, debugging is on
     * unless the app runs from a packaged build.
     */
    private fun enableConnectKeyDebug() {
        // toBooleanStrictOrNull accepts only "true" or "false" exactly. For example, a value of
        // "yes" gives null, so the flag falls back to whether jpackage.app-path is unset: false in
        // a packaged build, true when run otherwise.
        ConnectKeyDebug.enabled = System.getProperty(CONNECT_KEY_DEBUG_PROPERTY)?.toBooleanStrictOrNull()
            ?: (System.getProperty(JPACKAGE_APP_PATH_PROPERTY) == null)
    }

    /** Runs the shared cold-start read of the cached working set. */
    private fun coldStartRead() {
        // The call is fully qualified because this private member has the same name, and an
        // unqualified call would resolve to itself and recurse.
        com.brivofen.ui.di.coldStartRead(workingSetRepository, tokenManager)
    }

    /**
     * Volatile makes a write from one thread visible to bootstrap calls on other threads.
     */
    @Volatile
    private var bootstrapped = false

    /**
     * Installs the diagnostic log and event recorder, then delegates the common wiring to
     * [bootstrapGraph] and starts the desktop-only subsystems. Only the first call has an effect.
     */
    fun bootstrap() {
        if (bootstrapped) return
        // The flag is set before any work, so later calls return early even if a step below
        // throws.
        bootstrapped = true
        // The diagnostic log, stored under the app's diagnostics subdirectory, is installed before
        // the event recorder starts and before the common wiring runs.
        DiagnosticLog.install(
            FileDiagnosticLogStorage(DesktopAppPaths.subdir(DIAGNOSTICS_DIRECTORY)),
            appScope,
        )
        DiagnosticEventRecorder.start(this)
        // When onCommon runs is left to bootstrapGraph; the controller is passed as a provider
        // lambda, not as a value.
        bootstrapGraph(
            networkMonitor = networkMonitor,
            authRepository = authRepository,
            workingSetRepository = workingSetRepository,
            apiEndpointResolver = apiEndpointResolver,
            appScope = appScope,
            vpnControllerProvider = { vpnController },
            onCommon = {
                MacOsProcessActivity.followTunnel(appScope, vpnController.state)
                WindowsPowerThrottling.followTunnel(appScope, vpnController.state)
                serverKeyCache?.watchSession(authRepository.sessionLifecycle)
                realDelay?.sweeper?.start()
                updater.start()
            },
        )
    }

    /**
     * Called by the updater before an update: disconnects the tunnel unless it is already
     * disconnected, then waits a bounded time for the Disconnected state.
     */
    private suspend fun quiesceForUpdate() {
        // Already disconnected: no disconnect is issued and nothing is waited for.
        if (vpnController.state.value is VpnConnectionState.Disconnected) return
        vpnController.disconnect()
        // withTimeoutOrNull returns null instead of throwing, so this function always returns
        // within about 10 s, whether or not Disconnected arrived.
        withTimeoutOrNull(QUIESCE_TIMEOUT_MILLIS) {
            vpnController.state.first { it is VpnConnectionState.Disconnected }
        }
    }

    /**
     * The system property that overrides the connect-key debug flag.
     */
    private const val CONNECT_KEY_DEBUG_PROPERTY = "vaultvpn.debug"
    /**
     * The fallback in enableConnectKeyDebug treats this property's presence as a packaged build.
     */
    private const val JPACKAGE_APP_PATH_PROPERTY = "jpackage.app-path"
    /**
     * 10000 ms, the upper bound quiesceForUpdate waits for Disconnected.
     */
    private const val QUIESCE_TIMEOUT_MILLIS = 10000L
    /**
     * The subdirectory under the app paths that holds the diagnostic log files.
     */
    private const val DIAGNOSTICS_DIRECTORY = "diagnostics"

}
