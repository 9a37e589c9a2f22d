/*
 * Builds the connection legs that sit around the ordinary server walk: whitelist bypass, xdrive,
 * MASQUE and the OpenFlux WebSocket relay. The fetch methods ask the working set first and fall
 * back to the server repository. Any whitelist quota refusal from those fetches goes back to the
 * quota repository, so a later quotaGate can refuse before dialling. The config methods render
 * each leg's tunnel config with DNS resolved from the vault preferences and legDns. For an
 * automatic walk, startCarrierProbe is launched first; tails then waits on it to decide the
 * WebSocket leg, and Tails.around places the collected legs around the middle of the walk.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.openflux.OpenFluxNode
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.openflux.webSocketRows
import com.brivofen.data.realdelay.RealDelayVerdictSource
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectionCandidate
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.whitelistBypassLastResort
import com.brivofen.data.server.whitelistLegOrder
import com.brivofen.data.server.xdriveLastResort
import com.brivofen.data.server.xdriveLeadsAutoWalk
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.vpn.MasqueParams
import com.brivofen.vpn.OpenFluxCoreSpec
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.XdriveParams
import com.brivofen.vpn.XrayConfig
import com.brivofen.vpn.XrayGeoAssets
import com.brivofen.vpn.buildMasqueTunnelConfig
import com.brivofen.vpn.toMasqueParams
import com.brivofen.vpn.toXdriveParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The connect paths beside the plain ladder — whitelist bypass, xdrive, MASQUE, the WebSocket
 * relay, and the carrier probe that decides whether the WebSocket leg is planned.
 */
class ConnectLegs(
    private val serverRepository: ServerRepository,
    private val workingSetConnectSource: WorkingSetConnectSource,
    private val whitelistQuota: WhitelistQuotaRepository,
    private val vaultDnsPreferences: VaultDnsPreferences,
    private val subscriptionSource: SubscriptionSource,
    private val realDelayVerdicts: RealDelayVerdictSource,
    private val openFlux: OpenFluxRepository?,
    private val carrierProbe: CarrierProbe?,
    /** Whether this build dials whitelist-bypass legs. */
    private val bypassLegs: Boolean,
    /** Whether this build dials xdrive legs. */
    private val xdriveLegs: Boolean,
    /** Supplies the DNS options for each leg's config. */
    private val legDns: suspend () -> DnsOptions,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
) {
    /**
     * Checks whether the carrier reaches the probe hosts, on its own [dispatcher]. [connect]
     * throws when a host can't be reached.
     */
    class CarrierProbe(
        val dispatcher: CoroutineDispatcher,
        val coreAvailable: () -> Boolean = { true },
        val connect: (host: String, port: Int, timeoutMs: Int) -> Unit,
    )

    /** Whether the paid pools' legs are open for this connect. */
    fun legsOpen(paidPools: Boolean): Boolean =
        paidPools && !whitelistQuota.automaticLegsClosed()

    /**
     * The whitelist leg order around an explicitly picked whitelist-bypass or xdrive server:
     * the pick and its sibling legs from the merged catalogue, dropping sibling legs whose
     * backend this build does not dial.
     */
    suspend fun pickOrder(picked: VpnServer): List<ConnectionCandidate> {
        // An xdrive pick is dialled as XRAY_XDRIVE, and every other pick is treated as whitelist
        // bypass, so the caller must only pass servers of these two kinds.
        val protocol = if (picked.isXdrive) ConcreteProtocol.XRAY_XDRIVE
            else ConcreteProtocol.XRAY_WHITELIST_BYPASS
        if (picked.isXdrive) log("xdrive: connect to ${picked.xdriveNodeId}")
        else log("whitelist-bypass: connect to ${picked.whitelistBypassNodeId}")
        // The pick is held as a single instance so the filter below can recognise it by identity
        // and keep it, even when this build does not dial its backend.
        val pickedCandidate = ConnectionCandidate(picked, protocol)
        // siblingCatalogue can be null when the legs are closed or the lookup failed. The filter
        // drops only siblings: with xdriveLegs false, an xdrive sibling is removed but a picked
        // xdrive server stays first in the order.
        val order = whitelistLegOrder(pickedCandidate, siblingCatalogue())
            .filter { it === pickedCandidate || dials(it.protocol) }
        log("whitelist legs: ${order.joinToString(" > ") { "${it.server.id}/${it.protocol}" }}")
        return order
    }

    /** Whether a leg's backend is dialled by this build. */
    private fun dials(protocol: ConcreteProtocol): Boolean =
        when {
            // The first matching predicate wins, so a protocol that answers more than one check is
            // judged by the earliest.
            protocol.isXdrive() -> xdriveLegs
            protocol.isWhitelistBypass() -> bypassLegs
            // WebSocket legs exist only when the optional OpenFlux repository was supplied.
            protocol.isWebSocket() -> openFlux != null
            else -> true
        }

    /**
     * The cached, working-set-merged catalogue for the sibling leg lookup, or null when the
     * legs are closed or the lookup fails.
     */
    private suspend fun siblingCatalogue(): List<VpnServer>? {
        // The subscription tier and whether it is confirmed decide paidPoolsAllowed. legsOpen then
        // also requires that the quota repository has not closed automatic legs. When either check
        // fails, no repository is touched.
        if (!legsOpen(paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value))) return null
        return try {
            // The cached servers pass through the working set's planning merge, so the sibling
            // search sees the same catalogue the planner uses.
            workingSetConnectSource.mergeForPlanning(serverRepository.cachedServers())
        } catch (failure: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // failure becomes a warning and a null catalogue, which leaves the pick to be ordered
            // without sibling data.
            if (failure is CancellationException) throw failure
            warn("whitelist legs: the catalogue lookup for the sibling leg failed: ${failure.message}")
            null
        }
    }

    /**
     * Refuses a dial up front when the whitelist allowance is already used up, returning the
     * quota error; null lets the dial go ahead.
     */
    fun quotaGate(server: VpnServer): AppError.Vpn.WhitelistQuotaExceeded? {
        // A non-null result is the refusal error itself, and callers can return it directly as the
        // dial's failure.
        val exhausted = whitelistQuota.exhaustedRefusal(subscriptionSource)
        if (exhausted != null) log(
            "whitelist quota: ${server.id} refused before dialling — the allowance is used up for this window",
        )
        return exhausted
    }

    /** Passes a quota refusal from a fetch on to the quota repository. */
    suspend fun noteRefusal(failure: Throwable?) {
        // Only WhitelistQuotaExceeded is forwarded. Null and other failures are ignored, so
        // callers can pass exceptionOrNull() of any Result without checking it.
        if (failure is AppError.Vpn.WhitelistQuotaExceeded) whitelistQuota.noteRefusal(failure)
    }

    /**
     * Connection parameters for an xdrive node. The working set's answer takes precedence over
     * the API; a config without a connection block yields `Result.success(null)`.
     */
    suspend fun xdriveParams(nodeId: String): Result<XdriveParams?> {
        // A working-set hit returns at once, with no network request and no quota bookkeeping.
        workingSetConnectSource.xdriveParamsFor(nodeId)?.let {
            log("xdrive: offline dispatch — node=$nodeId (no API call)")
            return Result.success(it)
        }
        // Only this API path can produce a quota refusal, and it is recorded before the result is
        // unwrapped.
        val fetched = serverRepository.getXdriveConfig(nodeId)
        noteRefusal(fetched.exceptionOrNull())
        // A missing connection block maps to success(null), which callers can tell apart from a
        // fetch failure; the failure itself is passed on unchanged.
        return fetched.fold(
            onSuccess = { config -> Result.success(config.connection?.toXdriveParams(null)) },
            onFailure = { Result.failure(it) },
        )
    }

    /** Renders the xdrive leg's Xray config with the resolved DNS options. */
    suspend fun xdriveConfig(
        params: XdriveParams, geoAssets: XrayGeoAssets, siteBypass: SiteBypassRoute,
    ): String {
        // DNS is resolved fresh on every render from the vault preferences and legDns. The copy
        // replaces whatever dns value the params already carried.
        val dns = vaultDnsPreferences.resolveDnsOptions(legDns())
        return XrayConfig.buildXdriveConfig(
            params.copy(dns = dns),
            geoAssets,
            null,
            siteBypass,
        )
    }

    /**
     * Connection parameters for a MASQUE server. The working set's answer takes precedence over
     * the API; a config without a connection block yields `Result.success(null)`.
     */
    suspend fun masqueParams(serverId: String): Result<MasqueParams?> {
        workingSetConnectSource.masqueParamsFor(serverId)?.let {
            log("masque: offline dispatch — node=$serverId (no API call)")
            return Result.success(it)
        }
        // This has the same shape as xdriveParams: no connection block gives success(null), and a
        // fetch failure is returned unchanged.
        return serverRepository.getMasqueConfig(serverId).fold(
            onSuccess = { config -> Result.success(config.connection?.toMasqueParams(null)) },
            onFailure = { Result.failure(it) },
        )
    }

    /** Renders the MASQUE leg's tunnel config with the resolved DNS options; [debug] receives diagnostic output. */
    suspend fun masqueConfig(
        params: MasqueParams, geoAssets: XrayGeoAssets, siteBypass: SiteBypassRoute,
        debug: (String) -> Unit = {},
    ): String {
        val dns = vaultDnsPreferences.resolveDnsOptions(legDns())
        // Here the resolved DNS goes in as its own argument rather than being copied into params.
        return buildMasqueTunnelConfig(params, dns, geoAssets, siteBypass, debug)
    }

    /** Fetches a whitelist-bypass config from the API, passing any quota refusal on. */
    suspend fun bypassFromApi(nodeId: String): Result<ServerConfigData> =
        serverRepository.getWhitelistBypassConfig(nodeId).also { noteRefusal(it.exceptionOrNull()) }

    /**
     * Fetches the OpenFlux channel for a node and turns it into the core's spec; fails with
     * [AppError.Vpn.ConfigInvalid] when OpenFlux is absent or the channel can't be converted.
     */
    suspend fun webSocketSpec(nodeId: String): Result<OpenFluxCoreSpec> {
        // Without OpenFlux in this build, the leg fails as ConfigInvalid before any fetch is made.
        val salute = openFlux ?: return Result.failure(AppError.Vpn.ConfigInvalid)
        val channel = salute.channelFor(nodeId)
        // Channel refusals are noted the same way as the other whitelist fetches.
        noteRefusal(channel.exceptionOrNull())
        // runCatching turns both a null conversion, thrown here as ConfigInvalid, and any
        // exception from OpenFluxCoreSpec.from into a failed Result.
        return channel.fold(
            onSuccess = { value ->
                runCatching { OpenFluxCoreSpec.from(value) ?: throw AppError.Vpn.ConfigInvalid }
            },
            onFailure = { Result.failure(it) },
        )
    }

    /** Renders the SOCKS relay config for the WebSocket core's local port and carrier route. */
    suspend fun webSocketRelayConfig(
        spec: OpenFluxCoreSpec, geoAssets: XrayGeoAssets, siteBypass: SiteBypassRoute,
    ): String = XrayConfig.buildSocksRelayConfig(
        spec.socksPort,
        spec.carrierRoute(),
        vaultDnsPreferences.customDnsFlow.first()
            .resolve(XrayConfig.SOCKS_RELAY_DNS, true),
        geoAssets,
        null,
        siteBypass,
    )

    /**
     * Starts the carrier probe when the legs are open and both OpenFlux and the probe are
     * present; null otherwise. The result is true when any probe host is reachable.
     */
    fun startCarrierProbe(
        scope: CoroutineScope, legsOpen: Boolean,
    ): Deferred<Boolean>? {
        // With legsOpen false there is no probe at all, so tails later treats the carrier as
        // unreached and plans no WebSocket leg.
        val openFlux = openFlux.takeIf { legsOpen } ?: return null
        val probe = carrierProbe ?: return null
        // The probe runs on its own dispatcher because connect is a plain, non-suspending call
        // that takes its own timeout.
        return scope.async(probe.dispatcher) {
            // If the core is unavailable, the result is false without refreshing nodes or touching
            // the network.
            if (!probe.coreAvailable()) return@async false
            // Refresh the node list first if it is still empty, within a bounded budget.
            if (openFlux.nodes.value.isEmpty()) withTimeoutOrNull(WEBSOCKET_NODES_BUDGET_MS) { openFlux.refreshNodes() }
            // any stops at the first host that connects, and a throw counts as unreachable. Each
            // host may take up to 2,500 ms, so with two hosts the worst case is about 5,000 ms,
            // after a refresh of up to 3,000 ms.
            CARRIER_PROBE_HOSTS.any { host ->
                runCatching { probe.connect(host, HTTPS_PORT, CARRIER_PROBE_TIMEOUT_MS) }.isSuccess
            }
        }
    }

    /**
     * The last-resort legs for a walk: whitelist bypass, the WebSocket leg when the carrier
     * probe succeeded, and the xdrive leg, which may lead the walk instead of trailing it.
     */
    suspend fun tails(
        catalogue: List<VpnServer>,
        legsOpen: Boolean,
        carrierProbe: Deferred<Boolean>?,
        preferred: VpnServer?,
        avoidServerIds: Collection<String>,
    ): Tails {
        // Bypass tails need the build flag; whitelistBypassLastResort also receives legsOpen for
        // its own gating.
        val bypassLastResort = if (bypassLegs) whitelistBypassLastResort(catalogue, legsOpen) else emptyList()
        for (candidate in bypassLastResort) log("whitelist-bypass: last resort ${candidate.server.whitelistBypassNodeId}")
        // This can suspend for up to CARRIER_PROBE_TIMEOUT_MS while waiting on the probe.
        val websocket = webSocketLastResort(carrierProbe, catalogue)
        // One snapshot serves both xdrive decisions.
        val verdicts = realDelayVerdicts.snapshot()
        // With the build flag off the xdrive list is empty, but leads is still computed below over
        // that empty list.
        val xdriveLastResort = if (xdriveLegs) xdriveLastResort(catalogue, legsOpen, verdicts) else emptyList()
        // preferred and avoidServerIds affect only whether xdrive leads the walk, not which xdrive
        // candidates are chosen.
        val leads = xdriveLeadsAutoWalk(xdriveLastResort, catalogue, verdicts, preferred, avoidServerIds)
        for (candidate in xdriveLastResort) {
            // leads is a single flag for the whole list, so every xdrive candidate logs the same
            // placement.
            val where = if (leads) "leads the walk (whitelist network)" else "last resort"
            log("xdrive: $where ${candidate.server.xdriveNodeId} (real delay verified)")
        }
        // Tails only groups the legs; their order in the walk comes from around.
        return Tails(bypassLastResort, websocket, xdriveLastResort, leads)
    }

    /**
     * Yields at most one WebSocket candidate, and only when the carrier probe reported true.
     */
    private suspend fun webSocketLastResort(
        probe: Deferred<Boolean>?,
        catalogue: List<VpnServer>,
    ): List<ConnectionCandidate> {
        // The wait is capped at 2,500 ms. A missing probe, a false result or a timeout all count
        // as not reaching the carrier.
        val probeReachedCarrier = probe != null && withTimeoutOrNull(CARRIER_PROBE_TIMEOUT_MS.toLong()) { probe.await() } == true
        val openFlux = openFlux.takeIf { probeReachedCarrier }
        // When a node is held, it is preferred over the first available row.
        val server = openFlux?.let { salute ->
            val held = salute.heldServerId()
            // With no known nodes, fall back to the held node alone.
            val known = salute.nodes.value.ifEmpty { listOfNotNull(held?.let { OpenFluxNode(it, held = true) }) }
            // Example: with a held id of b and available rows for a and b, b is chosen. With no
            // held id, a is chosen. With no rows at all, the leg is empty.
            val available = webSocketRows(known, catalogue, held)
            (available.firstOrNull { it.webSocketNodeId == held } ?: available.firstOrNull())
                ?.also { log("websocket: last resort ${it.webSocketNodeId}") }
        }
        // An empty list, rather than null, lets Tails concatenate the legs without checks.
        return listOfNotNull(server?.let { ConnectionCandidate(it, ConcreteProtocol.WEBSOCKET) })
    }

    /** The trailing legs of a walk, by source. */
    class Tails(
        val bypass: List<ConnectionCandidate>,
        val webSocket: List<ConnectionCandidate>,
        val xdrive: List<ConnectionCandidate>,
        /** xdrive leads the walk instead of trailing it. */
        val xdriveLeads: Boolean,
    ) {
        /** The tails placed around [middle]. */
        fun around(middle: List<ConnectionCandidate>): List<ConnectionCandidate> =
            if (xdriveLeads) xdrive + middle + webSocket else middle + webSocket + xdrive

        /** Whether the walk ends in a trailing leg. */
        val endsInTail: Boolean get() = webSocket.isNotEmpty() || (xdrive.isNotEmpty() && !xdriveLeads)
    }

    /**
     * Shared by the probe and by webSocketLastResort's wait.
     */
    internal companion object {
        /** The hosts the carrier probe connects to. */
        val CARRIER_PROBE_HOSTS = listOf("telemost.yandex.ru", "cloud.mail.ru")
        /**
         * The probe opens a connection to the HTTPS port only; reaching a host on it is what
         * counts as carrier reachability.
         */
        const val HTTPS_PORT = 443
        /**
         * The same value bounds each host connect and the later wait in webSocketLastResort,
         * though that wait starts only when tails runs.
         */
        const val CARRIER_PROBE_TIMEOUT_MS = 2_500
        /** Deadline for the node refresh before probing. */
        const val WEBSOCKET_NODES_BUDGET_MS = 3_000L
    }
}
