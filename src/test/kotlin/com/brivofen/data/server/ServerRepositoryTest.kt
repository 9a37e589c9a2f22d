/*
 * Exercises ServerRepository against a StandInServer started in-process. Its HTTP client sends a
 * fixed bearer token for a free account, and its database is built in a temp directory. Each
 * repository() call makes a new repository and database handle over the same directory, which lets
 * a test see what survives a restart. The tests cover catalogue sync and cached reads, the display
 * helpers for grouping, search and sort, config access by tier, and allocating and releasing a
 * multi-hop route. Changing account.tier on the server's shared state changes the tier seen by
 * later requests.
 */
package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class ServerRepositoryTest {
    private val server = StandInServer(0, 0).start()
    /**
     * Registers the account and maps "token-free" to it; that is the token the client's default
     * header sends, so every request runs as this account.
     */
    private val account = Account("acct-free", "1111222233334444").also {
        server.state.accounts[it.id] = it
        server.state.accessTokens["token-free"] = it
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir = Files.createTempDirectory("servers").toFile()
    private val client = HttpClient(OkHttp) { defaultRequest { header("Authorization", "Bearer token-free") } }

    private fun repository() =
        ServerRepository(ServerApi(client, server.apiBaseUrl), databaseBuilder(dir).build().vpnServerDao(), scope)

    @AfterTest
    fun tearDown() {
        // The scope is cancelled first so work running in it stops before the client and server it
        // may use are closed.
        scope.cancel()
        client.close()
        server.close()
        dir.deleteRecursively()
    }

    @Test
    fun `catalogue syncs, survives a restart and is grouped, searched and sorted for display`() = runBlocking<Unit> {
        assertTrue(repository().syncServers().isSuccess)

        // A new repository on the same database shows the catalogue before any sync.
        val servers = repository().cachedServers()
        // Six servers come from the cache filled by the sync of a different repository instance.
        assertEquals(6, servers.size)
        // For this free account every premium row is expected locked and with its address
        // redacted.
        assertTrue(servers.filter { it.tier == ServerTier.PREMIUM }.all { it.locked && it.isAddressRedacted })

        val germany = servers.toCountryGroups().single { it.country == "Germany" }
        assertEquals(listOf("de-fra-1", "de-ber-1"), germany.servers.map { it.id })
        // The locked Berlin server is not what a tap on the country picks.
        assertEquals("de-fra-1", germany.tappableServer.id)

        val name: (String) -> String = { it }
        // The alias lookup maps Netherlands to Holland, so the query "holl" matches nl-ams-1 only
        // through the alias.
        val aliases: (String) -> Collection<String> = { if (it == "Netherlands") listOf("Holland") else emptyList() }
        assertEquals(listOf("nl-ams-1"), buildServerDisplayList(servers, "holl", SortOrder.A_TO_Z, name, aliases).map { it.id })
        assertEquals("us-nyc-1", buildServerDisplayList(servers, "", SortOrder.Z_TO_A, name, aliases).first().id)
        assertEquals(
            // The server out of service shows no load and goes last.
            listOf("de-ber-1", "jp-tyo-1", "de-fra-1", "us-nyc-1", "nl-ams-1", "fi-hel-1"),
            buildServerDisplayList(servers, "", SortOrder.BY_LOAD, name, aliases).map { it.id },
        )
    }

    @Test
    fun `a free account gets configs for free servers only`() = runBlocking<Unit> {
        val repository = repository()
        val free = repository.getServerConfig("de-fra-1", ConcreteProtocol.XRAY.toPinValue()).getOrThrow()
        // The config for a free server is expected to carry the loopback host the test server
        // hands out.
        assertEquals("127.0.0.1", assertNotNull(free.connection).effectiveHost)
        val premium = repository.getServerConfig("us-nyc-1", ConcreteProtocol.XRAY.toPinValue())
        // Both a premium server's config and a multi-hop route are refused with PremiumRequired
        // for a free account.
        assertIs<AppError.Vpn.PremiumRequired>(premium.exceptionOrNull())
        assertIs<AppError.Vpn.PremiumRequired>(repository.multiHopConnect("DE", "US", "auto").exceptionOrNull())
    }

    @Test
    fun `a premium account allocates a multi-hop route and releases it once`() = runBlocking<Unit> {
        // The tier is raised on the server's record before the repository is built; the account is
        // created per test instance, so other tests stay free.
        account.tier = "premium"
        val repository = repository()
        val route = MultiHopRoute(repository.multiHopConnect("DE", "US", ProtocolPreference.AUTO.toMultiHopValue()).getOrThrow())
        // DE to US is expected to resolve to de-ber-1 as entry and us-nyc-1 as exit.
        assertEquals("de-ber-1" to "us-nyc-1", route.entryServerId to route.exitServerId)
        assertTrue(repository.multiHopDisconnect(route.id).isSuccess)
        // A second disconnect of the same route id fails, so a route is released once only.
        assertTrue(repository.multiHopDisconnect(route.id).isFailure)
    }
}
