/*
 * Builds a ServersViewModel from real repositories for a signed-up account and waits for its
 * server list. It then draws one dot per distinct country code with MapContentController on a
 * CanvasMapAdapter. Each code must have a known centre that projects to a point, and that point
 * must hit-test back to the same code.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.unit.IntSize
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.data.network.probe.JvmLatencyProbe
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
import com.brivofen.data.trial.StandInAccount
import com.brivofen.data.trial.withStandIn
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetApi
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.data.workingset.WorkingSetStore
import com.brivofen.network.AlwaysOnlineNetworkMonitor
import com.brivofen.ui.di.buildApiEndpointResolver
import com.brivofen.ui.map.MapContentController
import com.brivofen.ui.map.adapter.InitialMapCamera
import com.brivofen.ui.map.canvas.CanvasMapAdapter
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

/** The map home's markers: the stand-in's catalogue through the servers view model onto the map's dot layer. */
@OptIn(ExperimentalCoroutinesApi::class)
class ServersMapMarkersTest {

    /**
     * One temp directory holds the database, the secure store and every preferences file; tearDown
     * deletes it.
     */
    private val dir = Files.createTempDirectory("map").toFile()
    /**
     * Each name maps to its own JSON file, so no two stores share a file.
     */
    private fun prefs(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    /**
     * Main is unconfined, so view-model coroutines start at once on the calling thread.
     */
    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        dir.deleteRecursively()
    }

    @Test
    fun `the stand-in's server countries are drawn as dots at their centres`() = withStandIn { accounts ->
        val user = StandInAccount(this, "map").also(accounts::add).apply { signUp() }
        val scope = user.scope
        // A separate client for latency probing, endpoint resolution and the working-set API's
        // second client; it is closed at the end of the test.
        val probeClient = HttpClient(OkHttp)
        val resolver = buildApiEndpointResolver(probeClient, ::prefs, DesktopCountryProvider(), apiBaseUrl, webBaseUrl, "", "", "")
        // Built as serversViewModel() builds it from the graph.
        val viewModel = ServersViewModel(
            AlwaysOnlineNetworkMonitor(),
            ServerRepository(ServerApi(user.client, apiBaseUrl), databaseBuilder(dir).build().vpnServerDao(), scope),
            ServerLatencyTracker(JvmLatencyProbe(), scope),
            ConnectionCandidatePlanner(
                PreferencesLastGoodConnectionStore(prefs("last_good")), PreferencesFailureCooldownStore(prefs("cooldown")),
                PreferencesAutoSpreadStore(prefs("auto_spread")),
            ),
            DesktopCountryProvider(),
            WorkingSetRepository(
                WorkingSetApi(user.client, probeClient, apiBaseUrl),
                WorkingSetStore(FileSecureStore(File(dir, "secure")), prefs("working_set"), Dispatchers.IO),
                resolver, scope, isTunnelUp = { false },
            ),
            ProtocolPreferences(prefs("protocol")),
            SubscriptionSource.FreeOnly,
            scope, null, null, true, true,
            whitelistQuotaRepository(WhitelistQuotaRoutes(WhitelistQuotaApi(user.client, apiBaseUrl)), user.preferences, user.auth, scope),
        )
        // Waits up to 60 seconds for the first non-empty server list.
        val servers = withTimeout(60_000) { viewModel.uiState.first { it.servers.isNotEmpty() } }.servers
        // As SharedServersMapScreen hands them to the map, which draws them through its controller.
        val countries = servers.map(::countryCodeUpper).distinct()
        // Gives the map a 1600 by 1000 viewport for project and hitTest to work in.
        val map = CanvasMapAdapter(InitialMapCamera(30.0, 10.0, 1.0), scope).apply { onViewportSize(IntSize(1600, 1000), 1f) }
        // No country is marked as connected.
        MapContentController(map).updateAvailableCountriesDots(countries, isDarkTheme = false, connectedCountryCode = null)

        // The catalogue must yield exactly these five countries, in any order.
        assertEquals(setOf("DE", "NL", "US", "JP", "FI"), countries.toSet())
        for (code in countries) {
            val (lat, lon) = assertNotNull(RegionalFallbackCoordinates.getCountryCenter(code), code)
            // project must return a point for every country centre.
            val dot = assertNotNull(map.project(lat, lon))
            // Hit-testing that point must return the same code, so that country's dot sits there
            // and no other dot takes the hit.
            assertEquals(code, map.hitTest(dot.x, dot.y))
        }
        probeClient.close()
    }
}
