/*
 * Checks how ConnectionCandidatePlanner orders server and protocol attempts, and how FreePoolGate
 * refuses a free account before it connects. The planner is built over three preference stores in
 * one temp directory. A failure recorded in the cooldown store, or a server put in the last-good
 * store, therefore changes the next plan within the same test. Each plan call passes the fixed
 * pool, the latency map, home country PL and no paid pools. It flattens the result to
 * "id/PROTOCOL" strings so a whole ordering is compared in one assertion.
 */
package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.subscription.Tier
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ConnectionCandidatePlannerTest {
    /**
     * Each test instance gets a fresh directory, which tearDown deletes, so cooldowns and
     * last-good entries start empty.
     */
    private val dir = Files.createTempDirectory("planner").toFile()
    private val lastGood = PreferencesLastGoodConnectionStore(DesktopPreferencesStore(File(dir, "last_good.json")))
    private val cooldown = PreferencesFailureCooldownStore(DesktopPreferencesStore(File(dir, "cooldown.json")))
    private val planner = ConnectionCandidatePlanner(
        lastGood, cooldown, PreferencesAutoSpreadStore(DesktopPreferencesStore(File(dir, "spread.json"))),
    )

    /**
     * Only id, country and tier vary between servers; every other field is fixed, so plans can
     * differ by those three alone.
     */
    private fun server(id: String, country: String, tier: ServerTier = ServerTier.FREE) =
        VpnServer(id, country, id, country, 0.0, 0.0, tier, host = "$id.example")

    private val fra = server("fra", "DE")
    private val ber = server("ber", "DE")
    private val ams = server("ams", "NL")
    private val nyc = server("nyc", "US", ServerTier.PREMIUM)
    private val pool = listOf(fra, ber, ams, nyc)
    /**
     * Lower is faster: among free servers ber (30) ranks before ams (55) and fra (80). That is the
     * order on each rung of the first plan. nyc is fastest at 10 but is paid, so it never appears.
     */
    private val latency = mapOf("fra" to 80, "ber" to 30, "ams" to 55, "nyc" to 10)

    /**
     * AUTO protocol order and paidPoolsAllowed = false are the same for every plan; tests vary
     * only the preferred server and the offline links.
     */
    private suspend fun plan(preferred: VpnServer? = null, offline: Map<String, Set<ConcreteProtocol>> = emptyMap()) =
        planner.plan(
            sorted = pool, preferred = preferred, protocolOrder = ProtocolPreference.AUTO, homeCountryCode = "PL",
            recentProbeResults = latency, offlineNodeIds = offline, paidPoolsAllowed = false,
        ).map { "${it.server.id}/${it.protocol}" }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `candidates go rung by rung over the fastest usable servers, and a failure cools a server down`() = runBlocking<Unit> {
        // The paid server is left out for a free account; the working set's links lead for a node it holds.
        assertEquals(
            listOf("ams/XRAY_OFFLINE", "ber/XRAY", "ams/XRAY", "fra/XRAY", "ber/HYSTERIA2", "ams/HYSTERIA2", "fra/HYSTERIA2"),
            plan(offline = mapOf("ams" to setOf(ConcreteProtocol.XRAY))),
        )
        // A timeout against ber from PL moves it behind ams and fra on the XRAY rung, even though
        // it is faster than both.
        cooldown.recordFailure("PL", "ber", "xray", ConnectOutcome.TIMEOUT)
        assertEquals(listOf("ams/XRAY", "fra/XRAY", "ber/XRAY"), plan().take(3))
        // The last server that worked from this country leads once it is not cooling down.
        lastGood.put("PL", "fra", "xray")
        // With ber's cooldown cleared, fra leads as the last good server for PL. ber (30) and ams
        // (55) then follow in latency order.
        cooldown.clearFailure("PL", "ber")
        assertEquals(listOf("fra/XRAY", "ber/XRAY", "ams/XRAY"), plan().take(3))
    }

    @Test
    fun `a chosen server is tried on every rung first, then its country`() = runBlocking<Unit> {
        // Both of fra's protocols come before anything else, then the other DE server. ams and
        // nyc, in other countries, are not in the list at all.
        assertEquals(listOf("fra/XRAY", "fra/HYSTERIA2", "ber/XRAY", "ber/HYSTERIA2"), plan(preferred = fra))
    }

    @Test
    fun `a free account finding no free server in service is refused before dialling`() {
        // ber is left out and fra and ams are out of service, so only the paid nyc remains. That
        // is why a Free tier gets FreeServersBusy here, while the same list for Premium, or the
        // full pool for Free, gives no refusal.
        val busy = listOf(fra.copy(isActive = false), ams.copy(isActive = false), nyc)
        assertEquals(AppError.Vpn.FreeServersBusy, FreePoolGate.refusal(busy, Tier.Free, true, 60_000L))
        assertNull(FreePoolGate.refusal(busy, Tier.Premium, true, 60_000L))
        assertNull(FreePoolGate.refusal(pool, Tier.Free, true, 60_000L))
    }
}
