/*
 * Tests WorkingSetRepository against the in-process StandInServer, using
 * createAuthenticatedHttpClient, createPublicHttpClient and a resolver from
 * buildApiEndpointResolver. Authenticated requests take their bearer from the mutable bearer field
 * after waiting on gate. A test can therefore drop the token, or hold a request in flight. Each
 * repository() call builds a new repository over the same directory's secure and preference
 * stores, so load() on a second one reads what the first stored, as on a cold start. The tests
 * follow the set through refresh, a tier change, token fallback, sign-out during and after a
 * fetch, and resolving offline connections.
 */
package com.brivofen.data.workingset

import com.brivofen.data.VpnServer
import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.ktor.createPublicHttpClient
import com.brivofen.data.network.proxy.DesktopCountryProvider
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ServerTier
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.FileSecureStore
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import com.brivofen.ui.di.buildApiEndpointResolver
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WorkingSetRepositoryTest {

    private val server = StandInServer(0, 0).start()
    /**
     * The account is registered with no token; the bearer initializer below maps session-1 to it.
     */
    private val account = Account("acct-1", "1111222233334444").also { server.state.accounts[it.id] = it }
    // Unconfined: the session watcher takes the first value before watchSession returns.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val dir = Files.createTempDirectory("working-set").toFile()
    /**
     * Volatile because the token is read on request threads while tests change it.
     */
    @Volatile private var bearer: String? = "session-1".also { server.state.accessTokens[it] = account }
    /** Holds requests at their token until completed. */
    @Volatile private var gate = CompletableDeferred(Unit)

    private val tokens = object : BearerTokenSource {
        // The gate is awaited before bearer is read, so a held request sends whatever token is
        // current when it is released.
        override suspend fun bearerToken() = gate.await().let { bearer }
    }
    private val metadata = object : DeviceMetadata {
        override val deviceId = "device-1"
        override val appVersion = "1.0"
        override val platform = "linux"
        override val osVersion = "6.1"
        override val deviceName = "test"
    }
    /**
     * With expectSuccess = false, a non-2xx reply to the resolver's probes comes back as a
     * response instead of throwing.
     */
    private val probeClient = HttpClient(OkHttp) { expectSuccess = false }
    /**
     * The resolver gets its preference stores through prefs, so they land in the test directory.
     */
    private val resolver = buildApiEndpointResolver(probeClient, ::prefs, DesktopCountryProvider(), server.apiBaseUrl, server.webBaseUrl, "", "", "")
    private val api = WorkingSetApi(
        authenticatedClient = createAuthenticatedHttpClient(OkHttp.create(), resolver, tokens, metadata, false),
        publicClient = createPublicHttpClient(OkHttp.create(), resolver, metadata, false),
        baseUrl = server.apiBaseUrl,
    )

    private fun prefs(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    /**
     * Each call builds a new repository; isTunnelUp reports the tunnel as down on every check.
     */
    private fun repository() = WorkingSetRepository(
        api = api,
        workingSetStore = WorkingSetStore(FileSecureStore(File(dir, "secure")), prefs("working_set"), Dispatchers.IO),
        endpointRewriter = resolver,
        scope = scope,
        isTunnelUp = { false },
    )

    @AfterTest
    fun stop() {
        scope.cancel()
        probeClient.close()
        server.close()
    }

    @Test
    fun `refresh fetches the working set of the account's tier, and a cold start reads it back`() = runBlocking {
        val repository = repository()
        assertEquals(WorkingSetRefresh.Updated(WorkingSetChannel.DIRECT_API), repository.refresh())
        val free = repository.state.value
        // The free tier's set holds two hot links, de-fra-1 and nl-ams-1, in that order.
        assertEquals(listOf("de-fra-1", "nl-ams-1"), free.document?.hot?.map { it.serverId })
        assertEquals(false, repository.ticket.value?.isPremium)
        assertTrue(free.canConnectOffline)
        assertEquals(WorkingSetChannel.DIRECT_API, free.channel)

        // A fresh copy is kept unless forced; forced, the same version reads as unchanged.
        assertEquals(WorkingSetRefresh.Skipped, repository.refresh())
        assertEquals(WorkingSetRefresh.Unchanged(WorkingSetChannel.DIRECT_API), repository.refresh(force = true))

        account.tier = "premium"
        // After the tier changes on the server, a forced refresh reports Updated instead of
        // Unchanged. The ticket turns premium and the cold list holds the premium servers.
        assertEquals(WorkingSetRefresh.Updated(WorkingSetChannel.DIRECT_API), repository.refresh(force = true))
        assertEquals(true, repository.ticket.value?.isPremium)
        assertEquals(listOf("us-nyc-1", "jp-tyo-1"), repository.state.value.document?.cold?.map { it.serverId })

        val restarted = repository()
        restarted.load()
        assertEquals(repository.state.value.document, restarted.state.value.document)
        // After load, transport reads CACHE while channel keeps DIRECT_API, the channel the set
        // was fetched over.
        assertEquals(WorkingSetChannel.CACHE, restarted.state.value.transport)
        assertEquals(WorkingSetChannel.DIRECT_API, restarted.state.value.channel)
        assertEquals(true, restarted.ticket.value?.isPremium)
    }

    @Test
    fun `a refused session falls back to the working set's token, and signing out drops it`() = runBlocking {
        val repository = repository()
        // The session starts signed in; setting it false below is what signs out.
        val session = MutableStateFlow(true)
        repository.watchSession(session)
        repository.refresh()

        // With the session token gone from the server, the forced refresh falls back to the set's
        // own token. It reports TOKEN_API and an unchanged version.
        server.state.accessTokens.remove(bearer)
        assertEquals(WorkingSetRefresh.Unchanged(WorkingSetChannel.TOKEN_API), repository.refresh(force = true))

        // No session token can be sent from here on, then the session signs out.
        bearer = null
        session.value = false
        // The drop happens in the session watcher, so the test waits for it with a timeout.
        withTimeout(60_000) { repository.state.first { it.document == null } }
        assertNull(repository.ticket.value)
        assertFalse(repository.state.value.canConnectOffline)
        // With no set held, even a forced refresh is skipped.
        assertEquals(WorkingSetRefresh.Skipped, repository.refresh(force = true))
        // A new repository finds nothing on disk either, so sign-out also removed the stored copy.
        repository().apply { load() }.let { assertNull(it.state.value.document) }
    }

    @Test
    fun `a refresh still fetching at sign-out leaves no working set behind`() = runBlocking {
        val repository = repository()
        val session = MutableStateFlow(true)
        repository.watchSession(session)
        // An open gate makes the refresh block at its token before the request goes out.
        gate = CompletableDeferred()
        val fetching = scope.launch { repository.refresh() }
        // Sign-out happens while the request waits; releasing it afterwards checks that the late
        // result is not kept.
        session.value = false
        gate.complete(Unit)
        fetching.join()
        withTimeout(60_000) { repository.state.first { it.document == null } }
        // A cold start also reads no set, so the late result was not written to disk.
        repository().apply { load() }.let { assertNull(it.state.value.document) }
    }

    @Test
    fun `a held working set dials its hot links, and its cold nodes with the ticket`() = runBlocking {
        // Premium before the repository is built, so the set includes cold nodes and a premium
        // ticket.
        account.tier = "premium"
        val repository = repository()
        repository.refresh()
        val source = WorkingSetConnectSource(repository)

        assertTrue(source.isActive())
        // Maps each server id to the protocols it can dial without the API: de-fra-1 both,
        // us-nyc-1 Hysteria2 only.
        val offline = source.offlineNodes()
        assertEquals(setOf(ConcreteProtocol.XRAY, ConcreteProtocol.HYSTERIA2), offline["de-fra-1"])
        assertEquals(setOf(ConcreteProtocol.HYSTERIA2), offline["us-nyc-1"])

        val hot = assertIs<OfflineConnection.XrayConnection>(source.resolve("de-fra-1", ConcreteProtocol.XRAY_OFFLINE))
        // A hot link resolves to an XRAY connection with the address and port stored in the set.
        assertEquals("127.0.0.1" to 4431, hot.params.address to hot.params.port)
        val cold = assertIs<OfflineConnection.Hysteria2Connection>(source.resolve("us-nyc-1", ConcreteProtocol.HYSTERIA2_OFFLINE))
        // A cold node's Hysteria2 connection uses the raw ticket as its auth.
        assertEquals(repository.ticket.value?.raw, cold.params.auth)
        assertEquals(5433, cold.params.port)
        // us-nyc-1 has no XRAY link, so resolving it for XRAY_OFFLINE gives null.
        assertNull(source.resolve("us-nyc-1", ConcreteProtocol.XRAY_OFFLINE))

        // A premium row that is locked and carries no host.
        fun row(id: String) = VpnServer(id, "", "", "US", 0.0, 0.0, ServerTier.PREMIUM, locked = true)
        val merged = source.mergeForPlanning(listOf(row("us-nyc-1"), row("elsewhere")))
        // Merging unlocks the row the set holds and fills in its host; a row it does not hold
        // stays locked with no host.
        assertEquals(listOf(false to "127.0.0.1", true to null), merged.map { it.locked to it.host })
    }
}
