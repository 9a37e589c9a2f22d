/*
 * Builds the whole desktop dependency graph as one singleton, chaining shared ports into a network
 * graph, then a data graph, then the desktop controllers and platform adapters that the UI reads
 * through UiGraph. Property initializers and the init block run top to bottom, so the textual
 * order is load-bearing: each value may only eagerly read values declared above it, and later
 * values are reached only through lambdas. An optional desktop tunnel gates the server key vault,
 * OpenFlux, real-delay measurement and the bypass row flags. Long-lived work does not start during
 * construction; it starts only when bootstrap() runs, and part of it waits until the session
 * bootstrap has finished.
 */
package com.brivofen.ui.di

import androidx.compose.runtime.Composable
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.db.getDatabaseBuilder
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.network.ktor.DesktopDeviceMetadata
import com.brivofen.data.network.ktor.devicePlatform
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.network.s3bridge.JvmS3BridgeCrypto
import com.brivofen.data.realdelay.DesktopServerKeyVault
import com.brivofen.data.realdelay.OkHttpProxiedHttpFactory
import com.brivofen.data.realdelay.ProbeKeyFetcher
import com.brivofen.data.realdelay.RealDelayMeasurer
import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.server.AutoSpreadStore
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import com.brivofen.data.storage.createDesktopSecureStore
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.network.DesktopNetworkMonitor
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.install.DesktopQrEncoder
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.platform.AppConfig
import com.brivofen.ui.platform.DesktopAppConfig
import com.brivofen.ui.platform.DesktopExternalUrlOpener
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.platform.tunnel.AppTrafficProxySelector
import com.brivofen.ui.platform.tunnel.DesktopRealDelayEngine
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.TunnelProxySelector
import com.brivofen.ui.push.PushGraph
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The desktop implementation of [UiGraph]: JVM engines (see [SkikoGraphPorts]), the shared data graph and the
 * desktop versions of the platform-specific contracts.
 */
object DesktopUiGraph : UiGraph {
    /**
     * Kept as the concrete desktop type because desktop-only settings, such as the proxy directory
     * lists and the update key, are read from it further down, while appConfig exposes only the
     * interface.
     */
    private val desktopAppConfig = DesktopAppConfig()
    override val appConfig: AppConfig = desktopAppConfig
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the rest, so the updater,
     * sweeper, trackers and monitors launched here outlive individual failures.
     */
    override val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // App traffic goes through the app proxy selector.
    private val engine: HttpClientEngine = OkHttp.create { config { proxySelector(AppTrafficProxySelector) } }

    // Client for endpoint probing; non-2xx responses are returned rather than thrown.
    private val probeClient: HttpClient =
        HttpClient(OkHttp) {
            engine { config { proxySelector(AppTrafficProxySelector) } }
            // Installed with no defaults so that individual probe requests can set their own
            // timeouts, which Ktor only honours when this plugin is present.
            install(HttpTimeout)
            expectSuccess = false
        }

    /**
     * One secure store instance is shared by the ports, the server key vault, OpenFlux and the web
     * auth flow.
     */
    private val secureStore: SecureStore = createDesktopSecureStore()

    /**
     * The preferencesStore lambda maps a store name to the shared desktop store of that name; the
     * named stores used further down go through the same factory.
     */
    private val ports = SkikoGraphPorts(
        appConfig = appConfig,
        appScope = appScope,
        engine = engine,
        secureStore = secureStore,
        preferencesStore = { DesktopPreferencesStore.shared(it) },
        ioDispatcher = Dispatchers.IO,
        devicePlatform = devicePlatform(DesktopOs.current),
    )

    /**
     * The configured API and web base URLs are handed over as fallbacks, and the proxy directory
     * and bootstrap forwarder lists arrive as CSV strings from the desktop config. Later clients
     * resolve their endpoints through this instance.
     */
    override val apiEndpointResolver: ApiEndpointResolver =
        buildApiEndpointResolver(
            probeClient = probeClient,
            preferencesStoreFactory = { DesktopPreferencesStore.shared(it) },
            countryProvider = DesktopCountryProvider(),
            apiBaseUrl = appConfig.apiBaseUrl,
            webBaseUrl = appConfig.webBaseUrl,
            directoryPrimaryCsv = desktopAppConfig.proxyDirectoryPrimaryCsv,
            directoryFallbackCsv = desktopAppConfig.proxyDirectoryFallbackCsv,
            bootstrapForwardersCsv = desktopAppConfig.proxyBootstrapForwardersCsv,
        )

    /**
     * Supplies the auth preferences, token manager, device info, guarded client, device metadata
     * and optional S3 bridge that are reused below. Device metadata is built per call with the app
     * version.
     */
    private val network = SkikoNetworkGraph(
        ports = ports,
        apiEndpointResolver = apiEndpointResolver,
        deviceMetadataOf = { DesktopDeviceMetadata(it, appConfig.versionName) },
        s3BridgeCrypto = JvmS3BridgeCrypto(),
        s3BridgeHttp = probeClient,
    )
    private val authPreferencesStore: PreferencesStore = network.authPreferencesStore
    private val tokenManager: TokenManager = network.tokenManager
    override val deviceInfoSource: DeviceInfoSource = network.deviceInfoSource

    // Null when no tunnel can be created on this machine.
    private val desktopTunnel: DesktopTunnel? = DesktopTunnel.createOrNull()
    /**
     * Captured once at construction; the support platform receives it further down.
     */
    internal val tunnelAvailable: Boolean = desktopTunnel != null

    private val latencyProbe: LatencyProbe = JvmLatencyProbe()
    /**
     * isTunnelUp reads vpnController, which is declared further down. Because it is a lambda,
     * it is safe only once vpnController has been initialized. No push registration sink is wired
     * on desktop.
     */
    private val data = SkikoDataGraph(
        ports = ports,
        network = network,
        openDatabase = { getDatabaseBuilder().build() },
        pushRegistrations = null,
        // Server keys are kept in the secure store only when a tunnel exists.
        serverKeyVault = desktopTunnel?.let { DesktopServerKeyVault(secureStore) },
        latencyProbe = latencyProbe,
        isTunnelUp = { vpnController.state.value is VpnConnectionState.Connected },
    )
    /**
     * These and the following overrides re-export the data graph's instances, so every consumer
     * shares the same repositories and settings stores.
     */
    override val authRepository: AuthRepository = data.authRepository
    private val serverKeyCache: ServerKeyCache? = data.serverKeyCache
    override val serverRepository: ServerRepository = data.serverRepository
    override val serverLatencyTracker: ServerLatencyTracker = data.serverLatencyTracker
    override val multiHopPairRepository: MultiHopPairRepository = data.multiHopPairRepository
    override val devicesRepository: DevicesRepository = data.devicesRepository
    override val installCodesRepository: InstallCodesRepository = data.installCodesRepository
    override val billingRepository: com.brivofen.data.billing.BillingRepository = data.billingRepository
    override val referralRepository: com.brivofen.data.referral.ReferralRepository = data.referralRepository

    override val trialRepository: com.brivofen.data.trial.TrialRepository = data.trialRepository
    override val trialNoticeStore: com.brivofen.data.trial.TrialNoticeStore = data.trialNoticeStore
    /**
     * Trial start is always offered on desktop.
     */
    override val trialStartOffered: Boolean = true
    override val subscriptionReminderStore: SubscriptionReminderStore = data.subscriptionReminderStore
    override val reviewPromptStore: com.brivofen.data.review.ReviewPromptStore = data.reviewPromptStore
    override val siteBypassPreferences: SiteBypassPreferences = data.settingsStores.siteBypassPreferences
    override val themePreferences: com.brivofen.data.settings.ThemePreferences = data.settingsStores.themePreferences
    override val hapticsPreferences: com.brivofen.data.settings.HapticsPreferences = data.settingsStores.hapticsPreferences
    override val autoConnectPreferences: com.brivofen.data.settings.AutoConnectPreferences =
        data.settingsStores.autoConnectPreferences
    override val biometricPreferences: com.brivofen.data.settings.BiometricPreferences =
        data.settingsStores.biometricPreferences
    override val protocolPreferences: com.brivofen.data.settings.ProtocolPreferences =
        data.settingsStores.protocolPreferences
    override val vaultDnsPreferences: com.brivofen.data.settings.VaultDnsPreferences =
        data.settingsStores.vaultDnsPreferences
    override val workingSetRepository: com.brivofen.data.workingset.WorkingSetRepository =
        data.workingSetRepository
    override val subscriptionSource: com.brivofen.data.subscription.SubscriptionSource = data.subscriptionSource
    override val whitelistQuota: WhitelistQuotaRepository =
        data.whitelistQuota
    /**
     * Built against the fixed apiBaseUrl with the guarded client, and it shares the same quota,
     * working set and billing repository as the rest of the graph, so pack changes reach those
     * shared instances.
     */
    override val whitelistPacks: com.brivofen.data.billing.whitelist.WhitelistPacks? =
        com.brivofen.data.billing.whitelist.WhitelistPacks(
            client = com.brivofen.data.billing.whitelist.WhitelistPackApi(
                network.guardedClient,
                appConfig.apiBaseUrl,
            ),
            authPreferencesStore = authPreferencesStore,
            authRepository = authRepository,
            billingRepository = billingRepository,
            quota = whitelistQuota,
            workingSet = workingSetRepository,
            appScope = appScope,
        )
    /**
     * Declared before whitelistFreeClaims, whose rereadStore lambda calls rereadAll on it.
     */
    override val entitlementRefresh: com.brivofen.data.subscription.EntitlementRefresh = data.entitlementRefresh
    // No device signals are collected on desktop.
    override val whitelistFreeClaims: com.brivofen.data.whitelist.WhitelistFreeClaims =
        com.brivofen.data.whitelist.WhitelistFreeClaims(
            api = com.brivofen.data.whitelist.WhitelistFreeClaimApi(
                network.guardedClient,
                appConfig.apiBaseUrl,
            ),
            signals = com.brivofen.data.whitelist.WhitelistFreeDeviceSignals.none,
            preferencesStore = authPreferencesStore,
            quota = whitelistQuota,
            isLoggedIn = authRepository.isLoggedIn,
            rereadStore = { entitlementRefresh.rereadAll() },
        )
    /**
     * Mirrors the bridge's own flag when the network graph built an S3 bridge; otherwise it is a
     * fixed false flow that never changes.
     */
    override val s3BridgeInUse: kotlinx.coroutines.flow.StateFlow<Boolean> = network.s3Bridge?.inUse
        ?: kotlinx.coroutines.flow.MutableStateFlow(false).asStateFlow()
    /**
     * No regional restriction is applied to payments.
     */
    override val paymentRegion: com.brivofen.data.billing.PaymentRegionGate = com.brivofen.data.billing.PaymentRegionGate.unrestricted
    // No store billing or in-app web checkout on desktop.
    override val storeBilling: StoreBilling? = null
    /**
     * With both store billing and web checkout null, purchase paths that need them have nothing to
     * call on desktop.
     */
    override val webCheckout: com.brivofen.data.billing.appstore.AppStoreWebCheckout? = null

    // Geolocation lookups go through the tunnel proxy selector and keep no idle connections.
    private val geolocationEngine: HttpClientEngine =
        OkHttp.create { config { proxySelector(TunnelProxySelector); connectionPool(okhttp3.ConnectionPool(0, 1, java.util.concurrent.TimeUnit.SECONDS)) } }
    /**
     * The IP lookup client uses the tunnel-routed engine above together with the shared resolver
     * and device metadata; certificate pinning is turned off for it, and apiBaseUrl is the direct
     * base.
     */
    override val geolocationRepository: com.brivofen.data.geolocation.GeolocationRepository =
        com.brivofen.data.geolocation.GeolocationRepository(
            com.brivofen.data.geolocation.GeolocationApi(
                client = com.brivofen.data.network.ktor.createIpLookupHttpClient(
                    geolocationEngine,
                    apiEndpointResolver,
                    network.deviceMetadata,
                    certificatePinningEnabled = false,
                ),
                directBaseUrl = appConfig.apiBaseUrl,
            ),
        )

    /**
     * Internal so other desktop code can read it; it is stored under its own named preferences
     * store.
     */
    internal val killSwitchPreferences: com.brivofen.data.settings.KillSwitchPreferences =
        com.brivofen.data.settings.KillSwitchPreferences(
            com.brivofen.data.storage.DesktopPreferencesStore
                .shared("kill_switch_preferences"),
        )

    /**
     * The init block runs after every property above and before every property below. Connect-key
     * debugging is set first, and coldStartRead depends on workingSetRepository and tokenManager,
     * which are already initialized at this point.
     */
    init {
        enableConnectKeyDebug()
        coldStartRead()
    }

    /**
     * Each connection-history store gets its own named preferences store, so their keys cannot
     * collide. The planner, controller and sweeper all share these same instances.
     */
    private val lastGoodConnectionStore: LastGoodConnectionStore =
        com.brivofen.data.server.PreferencesLastGoodConnectionStore(
            com.brivofen.data.storage.DesktopPreferencesStore
                .shared("last_good_connection"),
        )
    private val failureCooldownStore: FailureCooldownStore =
        com.brivofen.data.server.PreferencesFailureCooldownStore(
            DesktopPreferencesStore.shared("failure_cooldown"),
        )
    private val autoSpreadStore: AutoSpreadStore =
        com.brivofen.data.server.PreferencesAutoSpreadStore(
            DesktopPreferencesStore.shared("auto_spread"),
        )
    /**
     * The network check reads networkMonitor, declared further down, only when it is invoked, so
     * the tracker must not query it before that property exists.
     */
    private val realDelayTracker: RealDelayTracker =
        RealDelayTracker(scope = appScope, isNetworkAvailable = {
            networkMonitor.isNetworkAvailable.value
        })

    /**
     * Forwards to the top-level coldStartRead overload with this graph's working set and token
     * manager.
     */
    private fun coldStartRead() {
        coldStartRead(workingSetRepository, tokenManager)
    }
    /**
     * The log lambda receives a line supplier, so the message string is built only if the logger
     * invokes it.
     */
    override val connectionCandidatePlanner =
        com.brivofen.data.server.ConnectionCandidatePlanner(
            lastGoodStore = lastGoodConnectionStore,
            failureStore = failureCooldownStore,
            autoSpreadStore = autoSpreadStore,
            log = { line -> com.brivofen.ui.util.UiLog.d("ConnectSpread: ${line()}") },
            realDelayTracker = realDelayTracker,
            includeUnverified = true,
        )

    override val countryProvider: com.brivofen.data.network.proxy.CountryProvider =
        com.brivofen.data.network.proxy.DesktopCountryProvider()

    /**
     * Combines the planner's candidates with the latency tracker and the probe; the trailing
     * lambda is its logger.
     */
    private val connectScoring =
        com.brivofen.data.server.ConnectScoring(connectionCandidatePlanner,
            serverLatencyTracker,
            latencyProbe) { UiLog.d(it) }

    // Only when the tunnel's WebSocket core is available.
    override val openFlux: com.brivofen.data.openflux.OpenFluxRepository? =
        if (desktopTunnel != null && desktopTunnel.webSocketCoreAvailable) {
            // The smart cast on desktopTunnel works because it is a private val, so the WebSocket
            // check and this branch see the same tunnel.
            com.brivofen.data.openflux.OpenFluxRepository(
                api = com.brivofen.data.openflux.OpenFluxApi(
                    client = network.guardedClient,
                    directBaseUrl = appConfig.apiBaseUrl,
                ),
                secureStore = secureStore,
                workingSet = workingSetRepository,
                decodeLink = com.brivofen.data.openflux.OpenFluxLink::decode,
            )
        } else {
            null
        }

    /**
     * Both row flags follow tunnel presence and are passed unchanged to the controller and to the
     * real-delay sweeper.
     */
    override val whitelistBypassRows: Boolean = desktopTunnel != null
    override val xdriveRows: Boolean =
        desktopTunnel != null

    /**
     * Receives a possibly null tunnel, and it shares the planner, stores, scoring and real-delay
     * tracker with the rest of the graph. The lambdas above that read vpnController depend on this
     * line having run.
     */
    override val vpnController: com.brivofen.ui.platform.DesktopVpnController =
        com.brivofen.ui.platform.DesktopVpnController(
            tunnel = desktopTunnel,
            servers = serverRepository,
            protocolPreferences = protocolPreferences,
            vaultDnsPreferences = vaultDnsPreferences,
            siteBypassPreferences = siteBypassPreferences,
            connectionCandidatePlanner = connectionCandidatePlanner,
            selectionStore = WorkingSetConnectSource(workingSetRepository),
            connectScoring = connectScoring,
            lastGoodStore = lastGoodConnectionStore,
            failureStore = failureCooldownStore,
            countryProvider = countryProvider,
            subscriptionSource = subscriptionSource,
            appScope = appScope,
            serverKeys = serverKeyCache,
            killSwitchPreferences = killSwitchPreferences,
            whitelistQuota = whitelistQuota,
            realDelayTracker = realDelayTracker,
            openFlux = openFlux,
            whitelistBypassRows = whitelistBypassRows,
            xdriveRows = xdriveRows,
        )
    /**
     * Must be initialized before realDelay, because buildRealDelay hands this instance to the
     * sweeper eagerly.
     */
    override val networkMonitor: NetworkMonitor =
        DesktopNetworkMonitor(appScope)

    /**
     * One signature instance verifies both the update channel's manifests and the updater's
     * downloads.
     */
    private val updateSignature =
        com.brivofen.ui.platform.update.UpdateSignature(
            publicKeyBase64 = desktopAppConfig.updatePublicKeyBase64,
            selfTestBase64 = desktopAppConfig.updateSelfTestBase64,
        )
    /**
     * Manifests are located through the same primary and fallback directory lists used by the
     * endpoint resolver, plus a fixed origin URL. The updater gets a wall-clock source and
     * quiesceForUpdate as the hook it calls to bring the connection down before it proceeds.
     */
    private val desktopUpdater: com.brivofen.ui.platform.update.DesktopUpdater =
        com.brivofen.ui.platform.update.DesktopUpdater(
            scope = appScope,
            currentVersion = appConfig.versionName,
            channel =
                com.brivofen.ui.platform.update.UpdateChannel(
                    manifestDirectoryUrl = desktopAppConfig.proxyDirectoryPrimaryCsv,
                    manifestDirectoryFallbackUrl = desktopAppConfig.proxyDirectoryFallbackCsv,
                    manifestOriginUrl = desktopAppConfig.updateManifestOriginUrl,
                    signature = updateSignature,
                ),
            signature = updateSignature,
            System::currentTimeMillis,
            ::quiesceForUpdate,
        )

    /**
     * Internal read-only access to the updater without exposing the private property.
     */
    internal val updater: com.brivofen.ui.platform.update.DesktopUpdater
        get() = desktopUpdater

    /**
     * Tells the support screen whether a tunnel exists on this machine.
     */
    override val supportPlatform: com.brivofen.ui.support.SupportPlatform =
        com.brivofen.ui.platform.DesktopSupportPlatform(tunnelAvailable)

    override val mapAnimationManager: MapAnimationManager = MapAnimationManager()

    /**
     * Created on first access rather than during object construction.
     */
    override val mapHost: com.brivofen.ui.map.MapHost by lazy {
        com.brivofen.ui.map.SharedMapHost()
    }

    /**
     * Every consumer reads the same UiInstallCodeEvents object.
     */
    override val installCodeEvents: InstallCodeEvents =
        UiInstallCodeEvents

    override val qrEncoder: com.brivofen.ui.install.QrEncoder = DesktopQrEncoder()

    // No QR scanner on desktop.
    override val qrScannerOverlay: (@Composable ((String) -> Unit, () -> Unit) -> Unit)? = null

    /**
     * The web auth flow persists through the shared secure store, and the launcher signs in
     * through the same auth repository and resolver.
     */
    override val webAuthLauncher: com.brivofen.ui.platform.DesktopWebAuthLauncher =
        com.brivofen.ui.platform.DesktopWebAuthLauncher(
            webAuthFlow = com.brivofen.data.auth.web.WebAuthFlow(secureStore),
            authRepository = authRepository,
            apiEndpointResolver = apiEndpointResolver,
            appScope = appScope,
        )

    // No biometric authenticator is available on desktop.
    override val biometricGate: com.brivofen.ui.platform.BiometricGate = com.brivofen.ui.platform.UnavailableBiometricGate()

    // Real-delay measurement needs both the tunnel and the server key cache.
    override val realDelay: RealDelayGraph? =
        if (desktopTunnel != null && serverKeyCache != null) {
            // Both smart casts hold here, so the helper receives non-null values. This line must
            // stay below vpnController and networkMonitor, because the helper reads them
            // immediately.
            buildRealDelay(desktopTunnel, serverKeyCache)
        } else {
            null
        }

    /**
     * When real delay is absent, the sweeper passed here is null and the server key cache may be
     * null too; declaring this after realDelay is what makes its sweeper visible.
     */
    override val nodeStateReset =
        com.brivofen.data.server.DerivedNodeStateReset(
            failureStore = failureCooldownStore,
            serverKeys = serverKeyCache,
            sweeper = realDelay?.sweeper,
            log = { com.brivofen.ui.util.UiLog.d("NodeState: $it") },
        )

    /**
     * Desktop has no push graph and no notification permission gate, but the prompt store still
     * exists and keeps its state in the auth preferences store.
     */
    override val push: PushGraph? = null
    override val notificationPermission: com.brivofen.ui.platform.NotificationPermissionGate? = null
    override val notificationPromptStore: com.brivofen.data.push.NotificationPromptStore =
        com.brivofen.data.push.NotificationPromptStore(authPreferencesStore)

    private val desktopExternalUrlOpener = DesktopExternalUrlOpener()
    override val externalUrlOpener: ExternalUrlOpener = desktopExternalUrlOpener

    /**
     * Re-exposes the opener's web cabinet requests as a SharedFlow so desktop UI code can collect
     * them.
     */
    val webCabinetRequests: SharedFlow<WebCabinetRequest>
        get() = desktopExternalUrlOpener.webCabinetRequests

    /**
     * Volatile so a flag set on one thread is visible to bootstrap() calls on other threads.
     */
    @Volatile
    private var bootstrapped = false

    /**
     * Wraps the tunnel's ping process in a desktop engine and feeds the sweeper the shared
     * tracker, key cache, planner, stores, monitor and controller state. The connected-server id
     * and the engine-busy check are lambdas, so the sweeper always reads current values.
     */
    private fun buildRealDelay(tunnel: DesktopTunnel, keyCache: ServerKeyCache): RealDelayGraph {
        val log: (String) -> Unit = { UiLog.d("RealDelay: $it") }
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
                xdriveRows = xdriveRows,
                automaticLegsClosed = { whitelistQuota.automaticLegsClosed() },
                log = log,
            ),
        )
        // The same realDelayTracker given to the planner and the controller is returned here, so
        // sweep results reach connection planning.
        return RealDelayGraph(realDelayTracker, sweeper)
    }

    fun bootstrap() {
        // After the first call sets the flag, every later call returns here and does nothing.
        if (bootstrapped) return
        bootstrapped = true
        // Installed before any other bootstrap step so the steps that follow can already write to
        // the diagnostics directory.
        com.brivofen.data.diagnostics.DiagnosticLog.install(
            com.brivofen.data.diagnostics.FileDiagnosticLogStorage(
                DesktopAppPaths.subdir("diagnostics"),
            ),
            appScope,
        )
        // Moved to the IO dispatcher because it scans the app data directory on disk, and launched
        // so bootstrap() does not wait for it.
        appScope.launch(Dispatchers.IO) {
            com.brivofen.data.diagnostics.CamouflageArtifactScan.run(DesktopAppPaths.appDataDir)
        }
        com.brivofen.ui.support.DiagnosticEventRecorder.start(this)
        // The controller is passed as a provider lambda. Everything in platformExtras
        // runs only after the session bootstrap: the macOS and Windows tunnel followers, the key
        // cache's session watch, the sweeper, the tier watch and the updater start there, not at
        // construction.
        bootstrapGraph(
            networkMonitor = networkMonitor,
            authRepository = authRepository,
            workingSetRepository = workingSetRepository,
            apiEndpointResolver = apiEndpointResolver,
            whitelistQuota = whitelistQuota,
            subscriptionSource = subscriptionSource,
            appScope = appScope,
            vpnController = { vpnController },
            platformExtras = {
                com.brivofen.ui.platform.macos.MacOsProcessActivity
                    .followTunnel(
                        appScope,
                        vpnController.state,
                        vpnController.killSwitchBlocking,
                    )
                com.brivofen.ui.platform.windows.WindowsPowerThrottling
                    .followTunnel(
                        appScope,
                        vpnController.state,
                        vpnController.killSwitchBlocking,
                    )
                serverKeyCache?.watchSession(authRepository.sessionLifecycle)
                realDelay?.sweeper?.start()
                nodeStateReset.watchTier(subscriptionSource, appScope)
                desktopUpdater.start()
            },
        )
    }

    // Brings the connection down before an update. Returns at once when already disconnected and the kill switch
    // is not blocking; otherwise waits at most QUIESCE_TIMEOUT_MILLIS for the teardown.
    private suspend fun quiesceForUpdate() {
        // Both conditions must hold to skip the teardown. A disconnected state with the kill
        // switch still blocking still goes through disconnectForUpdate.
        if (vpnController.state.value is com.brivofen.vpn.VpnConnectionState.Disconnected &&
            !vpnController.killSwitchBlocking.value
        ) {
            return
        }
        // Asks the controller to disconnect, and the code below then waits until the state flow
        // reports Disconnected.
        vpnController.disconnectForUpdate()
        // A timeout makes withTimeoutOrNull return null rather than throw, so the update continues
        // after ten seconds even if the state never reaches Disconnected.
        withTimeoutOrNull(QUIESCE_TIMEOUT_MILLIS) {
            vpnController.state.first { it is VpnConnectionState.Disconnected }
        }
    }

    /**
     * System property names read by enableConnectKeyDebug, plus the quiesce wait in milliseconds
     * (10_000 is ten seconds).
     */
    private const val CONNECT_KEY_DEBUG_PROPERTY = "vaultvpn.debug"
    private const val JPACKAGE_APP_PATH_PROPERTY = "jpackage.app-path"
    private const val QUIESCE_TIMEOUT_MILLIS = 10_000L

    // An explicit `-Dvaultvpn.debug` wins; otherwise connect-key debugging is on only outside a packaged
    // (jpackage) launch.
    private fun enableConnectKeyDebug() {
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false". For example,
        // "-Dvaultvpn.debug=TRUE" gives null and falls back to the jpackage check, so a packaged
        // launch still ends up with debugging off.
        ConnectKeyDebug.enabled =
            System.getProperty(CONNECT_KEY_DEBUG_PROPERTY)?.toBooleanStrictOrNull()
                ?: (System.getProperty(JPACKAGE_APP_PATH_PROPERTY) == null)
    }
}
