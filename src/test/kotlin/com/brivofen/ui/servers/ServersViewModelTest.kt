/*
 * Runs ServersViewModel against a StandInServer seeded with one free account, using real
 * repositories in a temp directory and a latency probe that never answers. The test waits for the
 * cached catalogue. It then checks that a search narrows the visible servers and country groups
 * while the catalogue keeps all six servers, and that toggling the sort reverses the country
 * order.
 */
package com.brivofen.ui.servers

import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.PreferencesAutoSpreadStore
import com.brivofen.data.server.PreferencesFailureCooldownStore
import com.brivofen.data.server.PreferencesLastGoodConnectionStore
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.FileSecureStore
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.trial.SignInState
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.network.AlwaysOnlineNetworkMonitor
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import com.brivofen.ui.di.buildApiEndpointResolver
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class ServersViewModelTest {
    /**
     * Registers acct-free and maps the bearer token token-free to it, the token the client below
     * sends.
     */
    private val server = StandInServer(0, 0).start().also { s ->
        Account("acct-free", "1111222233334444").let { s.state.accounts[it.id] = it; s.state.accessTokens["token-free"] = it }
    }
    /**
     * With SupervisorJob, one failing background job does not cancel the others; the repositories
     * and the view model share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir = Files.createTempDirectory("servers-vm").toFile()
    /**
     * defaultRequest adds the bearer header to every request, so every API call runs as the free
     * account.
     */
    private val client = HttpClient(OkHttp) { defaultRequest { header("Authorization", "Bearer token-free") } }
    private fun prefs(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    /**
     * Wires a view model from fresh repositories on each call, all sharing the temp directory,
     * client and scope.
     */
    private fun viewModel(): ServersViewModel {
        val base = server.apiBaseUrl
        val resolver = buildApiEndpointResolver(client, ::prefs, DesktopCountryProvider(), base, server.webBaseUrl, "", "", "")
        val workingSet = WorkingSetRepository(
            WorkingSetApi(client, client, base),
            WorkingSetStore(FileSecureStore(File(dir, "secure")), prefs("working_set"), Dispatchers.IO),
            resolver, scope, { false },
        )
        // Always reports signed in, for the whitelist quota repository.
        val signedIn = object : SignInState { override val isLoggedIn = MutableStateFlow(true) }
        return ServersViewModel(
            AlwaysOnlineNetworkMonitor(),
            ServerRepository(ServerApi(client, base), databaseBuilder(dir).build().vpnServerDao(), scope),
            ServerLatencyTracker(object : LatencyProbe {
                // Returns null for every host, so no server ever gets a measured latency.
                override suspend fun probe(host: String, port: Int, timeoutMillis: Int): Long? = null
            }, scope),
            ConnectionCandidatePlanner(
                PreferencesLastGoodConnectionStore(prefs("last_good")),
                PreferencesFailureCooldownStore(prefs("cooldown")),
                PreferencesAutoSpreadStore(prefs("spread")),
            ),
            DesktopCountryProvider(), workingSet, ProtocolPreferences(prefs("protocol")), SubscriptionSource.FreeOnly,
            scope, null, null, false, false,
            whitelistQuotaRepository(WhitelistQuotaRoutes(WhitelistQuotaApi(client, base)), prefs("quota"), signedIn, scope),
        )
    }

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        // The scope is cancelled before the client and server close, so its background jobs stop
        // before their connections go away.
        scope.cancel()
        client.close()
        server.close()
        dir.deleteRecursively()
    }

    @Test
    fun `search narrows the list and its country groups but not the catalogue, and the sort toggle reorders it`() = runBlocking {
        val vm = viewModel()
        // Waits for cached data; the free groups are Germany, then Netherlands.
        val loaded = withTimeout(60_000) { vm.uiState.first { it.hasCachedData } }
        assertEquals(listOf("Germany", "Netherlands"), loaded.freeGroups.map { it.country })

        // The query is lowercase yet matches Germany, so matching ignores case; the new state is
        // read at once, with no wait.
        vm.updateSearchQuery("germ")
        val searched = vm.uiState.value
        // Only the two German servers remain, and Germany is the only group in either tier.
        assertEquals(setOf("de-fra-1", "de-ber-1"), searched.servers.map { it.id }.toSet())
        assertEquals(listOf("Germany"), (searched.freeGroups + searched.premiumGroups).map { it.country }.distinct())
        // Search does not filter the catalogue, which still holds all six servers.
        assertEquals(6, searched.catalogueServers.size)

        vm.updateSearchQuery("")
        vm.toggleSortOrder()
        // With the query cleared, toggling the sort lists the loaded countries in descending
        // order.
        assertEquals(loaded.servers.map { it.country }.sortedDescending(), vm.uiState.value.servers.map { it.country })
    }
}
