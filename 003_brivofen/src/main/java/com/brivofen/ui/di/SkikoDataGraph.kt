/*
 * Wires the app's data layer in a single constructor pass. Property initializers run in
 * declaration order, so each repository is built after the ones it takes. The network graph
 * supplies three HTTP clients (authenticated, public and guarded), and each API object is bound to
 * one of them plus the configured base URL. Most small stores share one auth preferences store,
 * while the working set and the Settings toggles open their own files through the ports' factory.
 * The finished repositories are exposed as public vals, while the database, the base URL and the
 * working-set internals stay private.
 */
package com.brivofen.ui.di

import com.brivofen.data.auth.AccountCreationKeyStore
import com.brivofen.data.auth.AuthApi
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.SessionCheckRoutes
import com.brivofen.data.billing.BillingApi
import com.brivofen.data.billing.BillingPublicApi
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PendingPurchaseStore
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.db.AppDatabase
import com.brivofen.data.devices.DevicesApi
import com.brivofen.data.devices.DevicesPublicApi
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.install.InstallCodesApi
import com.brivofen.data.install.InstallCodesPublicApi
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.push.createSessionCheckHttpClient
import com.brivofen.data.push.PushRegistrationSink
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.ServerKeyVault
import com.brivofen.data.realdelay.serverKeyOwner
import com.brivofen.data.referral.PendingReferralStore
import com.brivofen.data.referral.ReferralApi
import com.brivofen.data.referral.ReferralIntroStore
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.data.referral.ReferralSnapshotStore
import com.brivofen.data.review.ReviewPromptStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.RealSubscriptionSource
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.trial.TrialApi
import com.brivofen.data.trial.TrialDeviceSignals
import com.brivofen.data.trial.TrialNoticeStore
import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.ui.util.UiLog

/**
 * The data repositories and stores — auth, servers, devices, install codes,
 * billing, referral, trial, the working set, subscription, whitelist quota and
 * entitlement refresh — built over the shared [network] transport. The
 * [AppDatabase] is opened here because [serverRepository] and
 * [multiHopPairRepository] read from it.
 */
internal class SkikoDataGraph(
    ports: SkikoGraphPorts,
    network: SkikoNetworkGraph,
    openDatabase: () -> AppDatabase,
    pushRegistrations: PushRegistrationSink?,
    serverKeyVault: ServerKeyVault?,
    latencyProbe: LatencyProbe,
    isTunnelUp: () -> Boolean,
) {
    /**
     * Read once at construction, and every API built below shares this base URL.
     */
    private val apiBaseUrl: String = ports.appConfig.apiBaseUrl
    /**
     * This one preferences store holds account-creation keys, pending purchases, referral,
     * trial-notice, reminder and review-prompt state, and the whitelist quota, so all their keys
     * live in the same store.
     */
    private val authPreferencesStore: PreferencesStore = network.authPreferencesStore

    /**
     * Built first because install codes, billing, referral, trial, the whitelist quota and
     * entitlement refresh all take it. The session-check client is given the same engine, endpoint
     * rewriter, bearer token source and device metadata as the other clients, plus a fixed false
     * flag.
     */
    val authRepository = AuthRepository(
        authApi = AuthApi(network.authenticatedClient, apiBaseUrl),
        accountAuthApi = network.accountAuthApi,
        tokenManager = network.tokenManager,
        deviceInfoSource = network.deviceInfoSource,
        pushRegistrations = pushRegistrations,
        // Session checks use their own client rather than [authenticatedClient].
        sessionCheckRoutes = SessionCheckRoutes(
            AuthApi(
                createSessionCheckHttpClient(
                    engine = ports.engine,
                    endpointRewriter = network.apiEndpointResolver,
                    bearerTokenSource = network.bearerTokenSource,
                    deviceMetadata = network.deviceMetadata,
                    false,
                ),
                baseUrl = apiBaseUrl,
            ),
        ),
        accountCreationKeys = AccountCreationKeyStore(authPreferencesStore),
    )

    /**
     * openDatabase is called exactly once, during construction and after authRepository is built.
     * If it throws, no graph is produced.
     */
    private val database: AppDatabase = openDatabase()

    // No vault means no server key cache.
    val serverKeyCache: ServerKeyCache? = serverKeyVault?.let { vault ->
        ServerKeyCache(
            vault = vault,
            ownerUid = { serverKeyOwner(network.tokenManager) },
            scope = ports.appScope,
            diagnostics = { UiLog.d("RealDelay: $it") },
        )
    }
    /**
     * Must stay below database and serverKeyCache, because initializers run top to bottom. With a
     * vault it gets both a cache and a second API, and without one both are null.
     */
    val serverRepository = ServerRepository(
        serverApi = ServerApi(network.authenticatedClient, apiBaseUrl),
        (database.vpnServerDao()),
        ports.appScope,
        serverKeyCache,
        // A second server API over the guarded client, only when a key cache exists.
        keyFreeServerApi = serverKeyCache?.let {
            // Uses the same base URL, but on the guarded client rather than the authenticated one.
            ServerApi(network.guardedClient, apiBaseUrl)
        },
    )
    /**
     * Takes only the probe and the app scope, so its position has no bearing on the other
     * repositories.
     */
    val serverLatencyTracker = ServerLatencyTracker(latencyProbe, ports.appScope)
    /**
     * Reads the same database as serverRepository, through its own DAO, and must also stay below
     * database.
     */
    val multiHopPairRepository = MultiHopPairRepository(
        database.multiHopPairDao(),
    )
    /**
     * Pairs an authenticated API with a public one on the same base URL. It reads the token
     * manager directly rather than going through authRepository.
     */
    val devicesRepository = DevicesRepository(
        api = DevicesApi(network.authenticatedClient, apiBaseUrl),
        publicApi = DevicesPublicApi(network.publicClient, apiBaseUrl),
        tokenManager = network.tokenManager,
    )
    /**
     * Uses the same authenticated and public API split, but takes authRepository and the device
     * info source instead of the token manager.
     */
    val installCodesRepository = InstallCodesRepository(
        api = InstallCodesApi(network.authenticatedClient, apiBaseUrl),
        publicApi = InstallCodesPublicApi(network.publicClient, apiBaseUrl),
        authRepository = authRepository,
        deviceInfoSource = network.deviceInfoSource,
    )
    /**
     * Its pending purchases are kept in the shared auth preferences store alongside the other
     * account state.
     */
    val billingRepository = BillingRepository(
        api = BillingApi(network.authenticatedClient, apiBaseUrl),
        publicApi = BillingPublicApi(network.publicClient, apiBaseUrl),
        pendingStore = PendingPurchaseStore(authPreferencesStore),
        authRepository = authRepository,
        scope = ports.appScope,
    )
    /**
     * Talks over the guarded client. Three separate stores over the shared auth preferences hold
     * its snapshot, intro and pending-referral state.
     */
    val referralRepository = ReferralRepository(
        api = ReferralApi(network.guardedClient, apiBaseUrl),
        snapshotStore = ReferralSnapshotStore(authPreferencesStore),
        introStore = ReferralIntroStore(authPreferencesStore),
        pendingReferrals = PendingReferralStore(authPreferencesStore),
        authRepository = authRepository,
        scope = ports.appScope,
    )
    /**
     * Must follow billingRepository, which it takes as its source of install attestation tokens.
     * The install transaction id source is fixed to TrialDeviceSignals.none.
     */
    val trialRepository = TrialRepository(
        api = TrialApi(network.guardedClient, apiBaseUrl),
        installTxId = TrialDeviceSignals.none,
        installAttestTokens = billingRepository,
        authRepository = authRepository,
        scope = ports.appScope,
    )
    /**
     * Built only from the shared auth preferences store, with no API client of its own.
     */
    val trialNoticeStore = TrialNoticeStore(authPreferencesStore)
    /**
     * Like the trial notice store, it is built only from the shared auth preferences store.
     */
    val subscriptionReminderStore = SubscriptionReminderStore(authPreferencesStore)

    /**
     * Also built from the shared auth preferences store, while the Settings toggles below open
     * theirs through the ports' file factory.
     */
    val reviewPromptStore = ReviewPromptStore(authPreferencesStore)
    // The Settings toggles. See [buildUiSettingsStores].
    val settingsStores: UiSettingsStores = buildUiSettingsStores(ports.preferencesStore)
    /**
     * Unlike the other stores, it combines the secure store with its own preferences file named
     * working_set, and runs its I/O on the ports' dispatcher.
     */
    private val workingSetStore = WorkingSetStore(
        secureStore = ports.secureStore,
        preferenceStore = ports.preferencesStore("working_set"),
        dispatcher = ports.ioDispatcher,
    )

    /** The working-set API client. */
    private val workingSetApi = WorkingSetApi(
        authenticatedClient = network.authenticatedClient,
        publicClient = network.publicClient,
        baseUrl = apiBaseUrl,
    )

    /** The working-set repository. */
    val workingSetRepository = WorkingSetRepository(
        api = workingSetApi,
        workingSetStore = workingSetStore,
        endpointRewriter = network.apiEndpointResolver,
        scope = ports.appScope,
        isTunnelUp = isTunnelUp,
    )

    /**
     * The subscription slice, built from auth, billing and the working set's
     * live ticket.
     */
    val subscriptionSource: SubscriptionSource = com.brivofen.data.subscription.RealSubscriptionSource(
        authState = authRepository,
        productSource = billingRepository,
        subscriptions = workingSetRepository.ticket,
        scope = ports.appScope,
    )

    /**
     * The whitelist-mode quota, over [WhitelistQuotaApi] on the guarded client,
     * the auth preferences store and [authRepository].
     */
    val whitelistQuota = whitelistQuotaRepository(
        api = WhitelistQuotaRoutes(
            api = WhitelistQuotaApi(
                network.guardedClient,
                baseUrl = apiBaseUrl,
            ),
        ),
        store = authPreferencesStore,
        auth = authRepository,
        scope = ports.appScope,
    )

    /**
     * The entitlement refresh across auth, billing, servers, the working set,
     * the whitelist quota and the trial.
     */
    val entitlementRefresh = com.brivofen.data.subscription.EntitlementRefresh(
        auth = authRepository,
        billing = billingRepository,
        servers = serverRepository,
        keys = workingSetRepository,
        whitelist = whitelistQuota,
        trial = trialRepository,
        scope = ports.appScope,
    )

}
