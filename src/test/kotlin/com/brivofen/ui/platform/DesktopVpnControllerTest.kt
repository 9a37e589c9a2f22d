/*
 * Runs DesktopVpnController end to end against a real core process from stubs/core and a system
 * proxy that only records its state, for free or Premium accounts on a StandInServer. session and
 * connected build the whole graph for each test in a temp directory: preference files, the server
 * database, the working set, the whitelist quota, and a SharedMainViewModel over the controller.
 * Tests then toggle connections, kill or replace the core process and fire the proxy's
 * steering-lost callback. They check the controller state, the proxy flag and the core's liveness
 * through the pid it records. Each helper that builds a tunnel stops it and cancels its scope in
 * finally blocks.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.data.auth.TestDevice
import com.brivofen.data.db.CachedCatalogue
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.geolocation.GeolocationApi
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.server.ConnectScoring
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.PreferencesAutoSpreadStore
import com.brivofen.data.server.PreferencesFailureCooldownStore
import com.brivofen.data.server.PreferencesLastGoodConnectionStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.whitelistBypassRows
import com.brivofen.data.settings.KillSwitchPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.FileSecureStore
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.trial.StandInAccount
import com.brivofen.data.trial.withStandIn
import com.brivofen.data.whitelist.WhitelistFreeClaimApi
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistFreeDeviceSignals
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.stubs.StandInServer
import com.brivofen.stubs.whitelist
import com.brivofen.ui.di.StandInGraph
import com.brivofen.ui.di.buildApiEndpointResolver
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.platform.menubar.MenuBarAction
import com.brivofen.ui.platform.menubar.MenuBarCommands
import com.brivofen.ui.platform.menubar.MenuCountryPools
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.OpenFluxProcess
import com.brivofen.ui.platform.tunnel.SystemProxy
import com.brivofen.ui.platform.tunnel.TunnelProxySelector
import com.brivofen.ui.platform.tunnel.XrayProcess
import com.brivofen.vpn.VpnConnectionState
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Connects through the controller and the tunnel on the core stand-in (`stubs/core/xray`). */
class DesktopVpnControllerTest {

    /**
     * Holds the pid files, preference files, server database and secure store for this test
     * instance.
     */
    private val dir = Files.createTempDirectory("connect").toFile()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() = Dispatchers.resetMain()
    /**
     * Resolved against the working directory, so stubs/core must exist under the directory the
     * tests run from.
     */
    private val coreDir = File("stubs/core").absoluteFile
    /**
     * The connected core writes its pid here, and core() reads it back.
     */
    private val pidFile = File(dir, "xray.pid")

    /** The OS system proxy, which this host does not have: it only records whether it is set. */
    private val systemProxy = object : SystemProxy {
        // Volatile because the controller's coroutines on Dispatchers.Default write these while
        // the test thread reads them.
        @Volatile var installed = false
        @Volatile var refusal: SystemProxyReason? = null
        // Tests set refusal to make preflight decline; enable below always succeeds, whatever
        // keepOnFailure says.
        override fun preflight(): SystemProxyReason? = refusal
        override fun isInstalled() = installed
        override fun enable(keepOnFailure: Boolean): Boolean { installed = true; return true }
        override val lastRefusal: SystemProxyReason? = null
        override fun restore() { installed = false }
        override fun recoverAfterCrash() = restore()
        // The tunnel assigns this callback; the steering tests invoke it to play a new network the
        // proxy could not steer.
        override var onSteeringLost: (() -> Unit)? = null
    }

    /** The tunnel as [DesktopTunnel.createOrNull] builds it on macOS, on the core stand-in. */
    private fun tunnel(): DesktopTunnel {
        val core = File(coreDir, "xray")
        // The constructor is reached by reflection, so these parameter types must match its
        // declaration exactly and in order, or getDeclaredConstructor throws
        // NoSuchMethodException.
        val constructor = DesktopTunnel::class.java.getDeclaredConstructor(
            XrayProcess::class.java, SystemProxy::class.java, File::class.java,
            Function0::class.java, OpenFluxProcess::class.java,
        ).apply { isAccessible = true }
        // Each latency ping gets a fresh process with its own pid file, so pings never overwrite
        // pidFile, which core() reads.
        val ping: () -> XrayProcess = { XrayProcess(core, coreDir, File(dir, "xray-ping.pid")) }
        return constructor.newInstance(XrayProcess(core, coreDir, pidFile), systemProxy, coreDir, ping, null)
    }

    /**
     * Each name is one JSON file in dir, so stores opened twice under one name, such as
     * kill_switch, share their contents.
     */
    private fun prefs(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    /**
     * Assigned by controller() and read by mainViewModel(), so controller() has to run first.
     */
    private lateinit var workingSet: WorkingSetRepository
    /** The whitelist allowance as the app holds it, for [user] on [server]. */
    private fun quota(server: StandInServer, user: StandInAccount, scope: CoroutineScope) = whitelistQuotaRepository(
        WhitelistQuotaRoutes(WhitelistQuotaApi(user.client, server.apiBaseUrl)), user.preferences, user.auth, scope,
    )

    /** The controller wired as the desktop graph wires it, for [user] on [server]. */
    private fun controller(
        server: StandInServer, user: StandInAccount, tunnel: DesktopTunnel, scope: CoroutineScope,
        whitelistQuota: WhitelistQuotaRepository = quota(server, user, scope),
    ): Pair<DesktopVpnController, ServerRepository> {
        // The database lives in dir, where session may already have written a cached catalogue
        // before this repository reads it.
        val servers = ServerRepository(ServerApi(user.client, server.apiBaseUrl), databaseBuilder(dir).build().vpnServerDao(), scope)
        val probeClient = HttpClient(OkHttp)
        val resolver = buildApiEndpointResolver(probeClient, ::prefs, DesktopCountryProvider(), server.apiBaseUrl, server.webBaseUrl, "", "", "")
        workingSet = WorkingSetRepository(
            WorkingSetApi(user.client, probeClient, server.apiBaseUrl),
            WorkingSetStore(FileSecureStore(File(dir, "secure")), prefs("working_set"), Dispatchers.IO),
            resolver, scope, isTunnelUp = { false },
        )
        // lastGood, cooldown and realDelay are single instances handed to both the planner and the
        // controller, so both work on the same stores.
        val lastGood = PreferencesLastGoodConnectionStore(prefs("last_good_connection"))
        val cooldown = PreferencesFailureCooldownStore(prefs("failure_cooldown"))
        val realDelay = RealDelayTracker(scope) { true }
        val planner = ConnectionCandidatePlanner(lastGood, cooldown, PreferencesAutoSpreadStore(prefs("auto_spread")), realDelayTracker = realDelay)
        val probe = JvmLatencyProbe()
        val controller = DesktopVpnController(
            tunnel = tunnel,
            servers = servers,
            protocolPreferences = ProtocolPreferences(prefs("protocol")),
            vaultDnsPreferences = VaultDnsPreferences(prefs("vault_dns")),
            siteBypassPreferences = SiteBypassPreferences(prefs("site_bypass")),
            connectionCandidatePlanner = planner,
            selectionStore = WorkingSetConnectSource(workingSet),
            connectScoring = ConnectScoring(planner, ServerLatencyTracker(probe, scope), probe),
            lastGoodStore = lastGood,
            failureStore = cooldown,
            countryProvider = DesktopCountryProvider(),
            appScope = scope,
            killSwitchPreferences = KillSwitchPreferences(prefs("kill_switch")),
            whitelistQuota = whitelistQuota,
            realDelayTracker = realDelay,
            openFlux = null,
            whitelistBypassRows = true,
            xdriveRows = true,
        )
        return controller to servers
    }

    /** The main view model over [controller] and its [quota], as `UiGraph.createSharedMainViewModel` builds it. */
    private fun StandInServer.mainViewModel(user: StandInAccount, controller: DesktopVpnController, servers: ServerRepository, quota: WhitelistQuotaRepository) =
        SharedMainViewModel(
            MapAnimationManager(), controller, servers, GeolocationRepository(GeolocationApi(user.client, apiBaseUrl)),
            TestDevice(this, "desktop").devices, workingSet, SubscriptionSource.FreeOnly, quota,
            WhitelistFreeClaims(
                WhitelistFreeClaimApi(user.client, apiBaseUrl), WhitelistFreeDeviceSignals.none, user.preferences, quota,
                user.auth.isLoggedIn, {},
            ),
            MutableStateFlow(false), true, MutableStateFlow(true),
        )

    /**
     * Runs [block] for a free user (its receiver) on the controller, its catalogue and a main view model
     * over them; a [cachedCatalogue] is what the last sync left in the database.
     */
    private fun session(
        killSwitch: Boolean = false,
        cachedCatalogue: String? = null,
        block: suspend StandInAccount.(DesktopVpnController, ServerRepository, DesktopTunnel, SharedMainViewModel) -> Unit,
    ) = withStandIn { accounts ->
        val user = StandInAccount(this, "desktop").also(accounts::add).apply { signUp("free") }
        // A SupervisorJob keeps one failed child from cancelling the other repositories'
        // coroutines; the whole scope is cancelled in the outer finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val tunnel = tunnel()
        try {
            // The kill switch is written to its file before the controller is built over the same
            // file.
            KillSwitchPreferences(prefs("kill_switch")).setEnabled(killSwitch)
            // The cached catalogue replaces the database contents, stamped with the current time,
            // before any repository is built.
            cachedCatalogue?.let { databaseBuilder(dir).build().vpnServerDao().replace(CachedCatalogue(it, System.currentTimeMillis())) }
            val quota = quota(this, user, scope)
            val (controller, servers) = controller(this, user, tunnel, scope, quota)
            val vm = mainViewModel(user, controller, servers, quota)
            try {
                user.block(controller, servers, tunnel, vm)
            } finally {
                // The view model scope is cancelled even when block throws, and before the tunnel
                // is stopped.
                vm.viewModelScope.cancel()
            }
        } finally {
            // Stopping the tunnel ends the core process, so none outlives the test.
            tunnel.stop()
            scope.cancel()
        }
    }

    /** Connects [user] to the free Frankfurt server and runs [block] on the live connection. */
    private fun connected(killSwitch: Boolean, block: suspend (DesktopVpnController, DesktopTunnel, SharedMainViewModel) -> Unit) =
        session(killSwitch) { controller, servers, tunnel, vm ->
            servers.syncServers().getOrThrow()
            // de-fra-1 must be in the synced catalogue, or single throws.
            controller.toggleConnection(servers.cachedServers().single { it.id == "de-fra-1" })
            // Waiting for Connected or Error, not Connected alone, makes a failed connect fail the
            // assertion with its state instead of timing out.
            val state = withTimeout(60_000) {
                controller.state.first { it is VpnConnectionState.Connected || it is VpnConnectionState.Error }
            }
            assertIs<VpnConnectionState.Connected>(state, "$state")
            assertTrue(systemProxy.installed)
            block(controller, tunnel, vm)
        }

    /**
     * Signs a Premium account up, runs [prepare], then picks its whitelist-bypass row
     * (`wlb:nl-ams-1`) and returns the state the connect ends in.
     */
    private fun connectBypassRow(
        prepare: suspend StandInServer.(StandInAccount, WhitelistQuotaRepository) -> Unit = { _, _ -> },
    ): VpnConnectionState {
        // Assigned inside withStandIn and read after it returns.
        lateinit var end: VpnConnectionState
        withStandIn { accounts ->
            val user = StandInAccount(this, "desktop").also(accounts::add).apply { signUp("premium") }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val tunnel = tunnel()
            try {
                // The same quota instance goes to the controller and to prepare, so what prepare
                // refreshes is what the controller checks.
                val quota = quota(this, user, scope)
                val (controller, servers) = controller(this, user, tunnel, scope, quota)
                servers.syncServers().getOrThrow()
                prepare(user, quota)
                // The synced catalogue must yield exactly one bypass row when paid pools are
                // allowed.
                controller.toggleConnection(whitelistBypassRows(servers.cachedServers(), paidPoolsAllowed = true).single())
                end = withTimeout(60_000) {
                    controller.state.first { it is VpnConnectionState.Connected || it is VpnConnectionState.Error }
                }
            } finally {
                tunnel.stop()
                scope.cancel()
            }
        }
        return end
    }

    @Test
    fun `a whitelist-bypass row connects through its leg`() {
        // The row's id is no catalogue server's: only the bypass leg's config reaches the core.
        assertIs<VpnConnectionState.Connected>(connectBypassRow(), "the bypass row")
    }

    @Test
    fun `a used-up whitelist allowance is refused before the leg is dialled`() {
        val end = connectBypassRow { user, quota ->
            whitelist.spend(user.account, whitelist.quota(user.account)["limitBytes"]!!.jsonPrimitive.long)
            // Refreshing before the server-side reset leaves the app holding the exhausted
            // allowance.
            quota.refresh()
            // The backend refills the window afterwards; the walk goes by the allowance the app holds.
            whitelist.used[user.account.id] = 0L
        }
        // The cast throws ClassCastException if the connect ended Connected instead.
        assertIs<AppError.Vpn.WhitelistQuotaExceeded>((end as VpnConnectionState.Error).appError, "$end")
    }

    /** The core's process, by the pid it recorded. */
    private fun core(): ProcessHandle = ProcessHandle.of(pidFile.readText().trim().toLong()).get()

    @Test
    fun `connect runs traffic through the core's inbound and disconnect stops the core`() = connected(killSwitch = false) { controller, _, _ ->
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The declared length 5 matches the five bytes of hello written to the body.
            createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
            start()
        }
        try {
            // The request goes to the core's HTTP inbound on loopback, so a hello reply means the
            // core carried it to the site.
            val inbound = Proxy(Proxy.Type.HTTP, InetSocketAddress(DesktopTunnel.LOOPBACK, DesktopTunnel.HTTP_INBOUND_PORT))
            val connection = URL("http://127.0.0.1:${site.address.port}/").openConnection(inbound) as HttpURLConnection
            assertEquals("hello", connection.inputStream.use { String(it.readBytes()) })
        } finally {
            site.stop(0)
        }
        // The handle is taken while connected; after disconnect it still reports whether that
        // exact process has exited.
        val core = core()
        controller.disconnect()
        withTimeout(60_000) { controller.state.first { it is VpnConnectionState.Disconnected } }
        assertFalse(core.isAlive)
        assertFalse(systemProxy.installed)
    }

    @Test
    fun `the kill switch holds the system proxy when the core dies`() = connected(killSwitch = true) { controller, tunnel, _ ->
        core().destroyForcibly()
        // Killing the core behind the controller's back must surface as ConnectionLost.
        val lost = withTimeout(60_000) { controller.state.first { it is VpnConnectionState.Error } }
        assertEquals(AppError.Vpn.ConnectionLost, (lost as VpnConnectionState.Error).appError)
        // The proxy stays on the dead port.
        assertTrue(controller.killSwitchBlocking.value)
        assertTrue(systemProxy.installed)
        assertFalse(tunnel.isRunning)
        // Only an explicit disconnect lifts the block and restores the proxy.
        controller.disconnect()
        withTimeout(60_000) { controller.killSwitchBlocking.first { !it } }
        assertFalse(systemProxy.installed)
    }

    @Test
    fun `change region moves the live tunnel to a server it has not left`() = connected(killSwitch = false) { controller, _, vm ->
        val core = core()
        // changeRegion must end Connected on nl-ams-1, with the old core process exited and the
        // proxy still installed.
        vm.changeRegion()
        withTimeout(60_000) { vm.isChangingRegion.first { !it } }
        assertIs<VpnConnectionState.Connected>(controller.state.value)
        assertEquals("nl-ams-1", controller.connectedServer.value?.id)
        assertFalse(core.isAlive)
        assertTrue(systemProxy.installed)
    }

    @Test
    fun `a country picked in the menu bar connects there and the menu's disconnect drops it`() = session { controller, servers, _, vm ->
        servers.syncServers().getOrThrow()
        // The same catalogue snapshot feeds the menu commands and the pool lookup.
        val catalogue = servers.cachedServers()
        StandInGraph(server).use { graph ->
            val shell = graph.sharedAuthViewModel(auth)
            // Wired as DesktopMenuBarExtra wires them; the row's action as the menu model builds it from its pools.
            val commands = MenuBarCommands(vm, shell, controller, { catalogue }, {}, {})
            // The free pool must hold exactly one Netherlands entry, and the assertion below shows
            // that its connect lands on nl-ams-1.
            val netherlands = MenuCountryPools.of(catalogue).free.single { it.key == "Netherlands" }
            commands.perform(MenuBarAction.ConnectCountry(netherlands.key, premiumPool = false))
            val state = withTimeout(60_000) {
                controller.state.first { it is VpnConnectionState.Connected || it is VpnConnectionState.Error }
            }
            assertIs<VpnConnectionState.Connected>(state, "$state")
            assertEquals("nl-ams-1", controller.connectedServer.value?.id)
            commands.perform(MenuBarAction.Disconnect)
            withTimeout(60_000) { controller.state.first { it is VpnConnectionState.Disconnected } }
            assertFalse(systemProxy.installed)
            // The shell view model's scope is cancelled before the graph is closed at the end of
            // use.
            shell.viewModelScope.cancel()
        }
    }

    @Test
    fun `a refused or failed connect opens the dialog of its kind and any other reaches the snackbar`() =
        session(cachedCatalogue = """[{"id":"de-fra-1","country":"Germany","city":"Frankfurt","country_code":"DE","lat":50.1,"lon":8.7,"tier":"free","is_active":false}]""") { controller, servers, _, vm ->
            // Every free server in the catalogue is full.
            val frankfurt = servers.cachedServers().single()
            val failures = mutableListOf<AppError>()
            // Collects what the snackbar would show. UNDISPATCHED subscribes before the first
            // toggle, so no early failure is missed.
            val snackbar = vm.viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { vm.connectFailures.collect(failures::add) }
            // With only the inactive cached Frankfurt row and no sync yet, the connect ends in
            // FreeServersBusy on the dialog event.
            controller.toggleConnection(frankfurt)
            assertEquals(AppError.Vpn.FreeServersBusy, withTimeout(60_000) { vm.criticalConnectEvent.first { it != null } })
            // Marking the event shown resets it to null, which the check after the next connect
            // depends on.
            vm.onCriticalConnectEventShown()
            // The host will not route system traffic.
            servers.syncServers().getOrThrow()
            // preflight now returns PERMISSION, so the next connect is refused, and that error
            // goes only to connectFailures.
            systemProxy.refusal = SystemProxyReason.PERMISSION
            controller.toggleConnection(servers.cachedServers().single { it.id == "de-fra-1" })
            // Polls until the collector has received the refusal.
            withTimeout(60_000) { while (failures.isEmpty()) delay(50) }
            assertNull(vm.criticalConnectEvent.value)
            assertIs<VpnConnectionState.Disconnected>(controller.state.value)
            // The backend refuses a paid server's config: the connect ends in an error that opens the premium dialog.
            systemProxy.refusal = null
            // us-nyc-1 comes in with the synced catalogue; for this free account it ends in
            // PremiumRequired.
            controller.toggleConnection(servers.cachedServers().single { it.id == "us-nyc-1" })
            assertEquals(AppError.Vpn.PremiumRequired(), withTimeout(60_000) { vm.criticalConnectEvent.first { it != null } })
            snackbar.cancel()
            // The snackbar list holds only the proxy refusal: neither dialog error reached it.
            assertEquals(listOf<AppError>(AppError.Vpn.SystemProxyUnavailable(SystemProxyReason.PERMISSION)), failures)
        }

    @Test
    fun `a disconnect while lost steering is re-walked ends the re-walk`() = connected(killSwitch = false) { controller, _, _ ->
        // The connect has finished.
        withTimeout(60_000) { while (controller.isEngineBusy) delay(100) }
        // The !! fails the test if the tunnel never registered the callback.
        systemProxy.onSteeringLost!!.invoke()
        // The state drops to Connecting while the tunnel is walked again.
        withTimeout(60_000) { controller.state.first { it is VpnConnectionState.Connecting } }
        // The re-walk is the connect in flight, so the disconnect cancels it.
        assertTrue(controller.isEngineBusy)
        // Cancelling the re-walk must end in Disconnected with the proxy restored, not in a new
        // connection.
        controller.disconnect()
        withTimeout(60_000) { controller.state.first { it is VpnConnectionState.Disconnected } }
        assertFalse(systemProxy.installed)
    }

    @Test
    fun `lost steering re-walks the tunnel and the exit hook restores the proxy`() = connected(killSwitch = false) { controller, tunnel, _ ->
        val core = core()
        // A new primary network the macOS watcher could not steer.
        systemProxy.onSteeringLost!!.invoke()
        // Waits for two things: the old core has exited and the controller is Connected again on a
        // new core.
        withTimeout(60_000) { while (core.isAlive || controller.state.value !is VpnConnectionState.Connected) delay(100) }
        val rewalked = core()
        // The proxy instance's flag and DesktopTunnel's shared systemProxyInstalled flag must
        // agree.
        assertTrue(rewalked.isAlive && systemProxy.installed && DesktopTunnel.systemProxyInstalled)
        // The IP lookup goes through the live tunnel's inbound.
        val lookup = URI("https://ip.example/")
        // While the tunnel is up, the selector sends the lookup to the loopback HTTP inbound.
        assertEquals(listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DesktopTunnel.HTTP_INBOUND_PORT))), TunnelProxySelector.select(lookup))
        // What the JVM shutdown hook of DesktopTunnel.createOrNull runs.
        tunnel.shutdown()
        // After shutdown the core is gone, the proxy is restored, the shared flag is cleared and
        // the selector falls back to a direct connection.
        assertFalse(rewalked.isAlive)
        assertFalse(systemProxy.installed)
        assertFalse(DesktopTunnel.systemProxyInstalled)
        assertEquals(listOf(Proxy.NO_PROXY), TunnelProxySelector.select(lookup))
    }
}
