/*
 * The vocabulary of connect planning: the protocols a candidate is dialled on, the candidates, how
 * an attempt ended, which servers a connect may use at all, and the free-pool refusal.
 */
package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.subscription.Tier

/**
 * A protocol a candidate is actually dialled on. [pinValue] is the name the backend and the
 * connection history use; [isWorkingSetOnly] protocols are dialled from the locally stored working
 * set instead of a config fetched from the backend, as the working set's link for [base].
 */
enum class ConcreteProtocol(private val pinValue: String, val isWorkingSetOnly: Boolean = false) {
    XRAY("xray"),
    XRAY_XHTTP("xray_xhttp", isWorkingSetOnly = true),
    HYSTERIA2("hysteria2"),
    MASQUE("masque"),
    XRAY_WHITELIST_BYPASS("xray_whitelist_bypass"),
    XRAY_XDRIVE("xray_xdrive"),
    WEBSOCKET("websocket"),
    XRAY_OFFLINE("xray", isWorkingSetOnly = true),
    HYSTERIA2_OFFLINE("hysteria2", isWorkingSetOnly = true);

    /** The protocol of the link dialled: the online protocol an offline rung stands for. */
    val base: ConcreteProtocol
        get() = when (this) {
            XRAY_OFFLINE -> XRAY
            HYSTERIA2_OFFLINE -> HYSTERIA2
            else -> this
        }

    fun toPinValue(): String = pinValue

    fun isXdrive(): Boolean = this == XRAY_XDRIVE

    fun isWhitelistBypass(): Boolean = this == XRAY_WHITELIST_BYPASS

    fun isWebSocket(): Boolean = this == WEBSOCKET
}

/** Where a candidate's config comes from. */
enum class ConnectPath {
    API,
    WORKING_SET,
}

/** One rung of the protocol ladder: a protocol and where its config comes from. */
data class ConnectIntent(val path: ConnectPath, val desiredProtocol: ConcreteProtocol) {
    constructor(protocol: ConcreteProtocol) :
        this(if (protocol.isWorkingSetOnly) ConnectPath.WORKING_SET else ConnectPath.API, protocol)
}

/** One attempt of a connect walk: [server] dialled as [intent] says. */
data class ConnectionCandidate(val server: VpnServer, val intent: ConnectIntent) {
    constructor(server: VpnServer, protocol: ConcreteProtocol) : this(server, ConnectIntent(protocol))

    val protocol: ConcreteProtocol
        get() = intent.desiredProtocol
}

/** Why an attempt missed. [wire] is its name in logs and the connection history. */
enum class ConnectOutcome(val wire: String) {
    TIMEOUT("timeout"),
    PROTO_ERROR("proto_error"),
    CONFIG_ERROR("config_error"),
}

/**
 * The rungs tried on a server for the user's protocol choice: the backend's configs, and the
 * working set's links (which [dialableOn] keeps only for nodes the working set holds).
 */
fun protocolLadder(preference: ProtocolPreference): List<ConnectIntent> = when (preference) {
    ProtocolPreference.AUTO -> listOf(
        ConcreteProtocol.XRAY, ConcreteProtocol.HYSTERIA2,
        ConcreteProtocol.XRAY_OFFLINE, ConcreteProtocol.XRAY_XHTTP, ConcreteProtocol.HYSTERIA2_OFFLINE,
    )
    ProtocolPreference.XRAY -> listOf(ConcreteProtocol.XRAY, ConcreteProtocol.XRAY_OFFLINE, ConcreteProtocol.XRAY_XHTTP)
    ProtocolPreference.HYSTERIA2 -> listOf(ConcreteProtocol.HYSTERIA2, ConcreteProtocol.HYSTERIA2_OFFLINE)
    ProtocolPreference.MASQUE -> listOf(ConcreteProtocol.MASQUE)
}.map(::ConnectIntent)

/**
 * The rungs of [ladder] a node can be dialled on. [offline] holds the protocols the working set
 * can dial the node on (`null`: the working set doesn't hold it). A held node is dialled from the
 * working set first, without a round trip to the backend; the backend's configs follow.
 */
fun dialableOn(ladder: List<ConnectIntent>, offline: Set<ConcreteProtocol>?): List<ConnectIntent> {
    val (stored, api) = ladder.partition { it.desiredProtocol.isWorkingSetOnly }
    return stored.filter { offline != null && it.desiredProtocol.base in offline } + api
}

/** Whether the account may use the paid pools: a premium tier the backend has confirmed. */
fun paidPoolsAllowed(tier: Tier, tierConfirmed: Boolean): Boolean = tier is Tier.Premium && tierConfirmed

/**
 * Whether a connect may not use [server] at all: out of service, or, unless the working set holds
 * it ([offlineNodes] as in [dialableOn]; the working set is issued for the account's tier), locked
 * or paid while the paid pools are closed.
 */
fun isInadmissible(
    server: VpnServer,
    paidPoolsAllowed: Boolean,
    offlineNodes: Map<String, Set<ConcreteProtocol>>,
): Boolean =
    !server.isActive ||
        (server.id !in offlineNodes && (server.locked || (!paidPoolsAllowed && server.tier != ServerTier.FREE)))

/** The refusal of a connect on the free pool before anything is dialled. */
object FreePoolGate {
    /** Older catalogues may be out of date, so they refuse nothing. */
    private const val MAX_CATALOGUE_AGE_MILLIS = 30 * 60 * 1000L

    /**
     * [AppError.Vpn.FreeServersBusy] when an account without the paid pools finds no free server
     * in service in a recent catalogue; `null` (go ahead) otherwise.
     */
    fun refusal(
        pool: List<VpnServer>,
        tier: Tier,
        tierConfirmed: Boolean,
        catalogueAgeMillis: Long?,
    ): AppError.Vpn? {
        if (paidPoolsAllowed(tier, tierConfirmed)) return null
        if (pool.isEmpty() || catalogueAgeMillis == null || catalogueAgeMillis > MAX_CATALOGUE_AGE_MILLIS) return null
        val freeOpen = pool.any { it.tier == ServerTier.FREE && it.isActive && !it.locked && !it.isSyntheticRow }
        return if (freeOpen) null else AppError.Vpn.FreeServersBusy
    }
}

/**
 * The servers "Change region" has already left in this run, so each press moves on to one not
 * tried yet. A fresh connect starts over.
 */
class ChangeServerRotation {
    private val left = LinkedHashSet<String>()

    /** Records leaving [serverId] and returns every server left so far, to be avoided. */
    @Synchronized
    fun leave(serverId: String?): List<String> {
        if (serverId != null) left += serverId
        return left.toList()
    }

    @Synchronized
    fun reset() = left.clear()

    companion object {
        /**
         * Whether every alternative to [inUseId] in [pool] is one the account may not use, so a
         * change would have nowhere to go.
         */
        fun onlyPaidAlternatives(
            pool: List<VpnServer>,
            inUseId: String?,
            inadmissible: (VpnServer) -> Boolean,
        ): Boolean {
            val alternatives = pool.filter { it.id != inUseId && !it.isSyntheticRow }
            return alternatives.isNotEmpty() && alternatives.all(inadmissible)
        }

        fun logSuffix(avoidServerIds: List<String>): String =
            if (avoidServerIds.isEmpty()) "" else " (avoiding ${avoidServerIds.joinToString()})"
    }
}
