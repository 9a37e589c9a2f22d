/*
 * The working set as a source of connections: its nodes join the planning pool, and a node it
 * holds is dialled from the stored links instead of a config fetched from the API.
 */
package com.brivofen.data.workingset

import com.brivofen.data.VpnServer
import com.brivofen.data.network.ktor.ApiJson
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.vpn.Hysteria2Params
import com.brivofen.vpn.MasqueParams
import com.brivofen.vpn.XdriveParams
import com.brivofen.vpn.XrayParams
import com.brivofen.vpn.toMasqueParams
import com.brivofen.vpn.toXdriveParams
import java.net.URLEncoder

/** A connection built from the working set alone. */
sealed interface OfflineConnection {
    data class XrayConnection(val params: XrayParams) : OfflineConnection
    data class Hysteria2Connection(val params: Hysteria2Params) : OfflineConnection
}

class WorkingSetConnectSource(private val repository: WorkingSetRepository) {

    private val document: WorkingSetDocument? get() = repository.state.value.document

    /** The working set holds a node it can dial. */
    fun isActive(): Boolean = repository.state.value.canConnectOffline

    /**
     * [catalog] with the working set's nodes opened: the account's working set is issued for its
     * tier, and a node's address fills in one the catalogue withholds.
     */
    fun mergeForPlanning(catalog: List<VpnServer>): List<VpnServer> {
        val doc = document ?: return catalog
        val hosts = dialableNodes(doc)
        return catalog.map { server ->
            if (server.id !in hosts) server
            else server.copy(locked = false, host = server.host?.takeIf { it.isNotBlank() } ?: hosts[server.id])
        }
    }

    /** The protocols the working set can dial, per server id (the servers it holds). */
    fun offlineNodes(): Map<String, Set<ConcreteProtocol>> {
        val doc = document ?: return emptyMap()
        val legs = mutableMapOf<String, MutableSet<ConcreteProtocol>>()
        for (node in doc.hot) {
            val set = legs.getOrPut(node.serverId) { mutableSetOf() }
            if (!node.vless.isNullOrBlank()) set += ConcreteProtocol.XRAY
            if (!node.vlessXhttp.isNullOrBlank()) set += ConcreteProtocol.XRAY_XHTTP
            if (!node.hysteria2.isNullOrBlank()) set += ConcreteProtocol.HYSTERIA2
            if (!node.vlessBypass.isNullOrBlank()) set += ConcreteProtocol.XRAY_WHITELIST_BYPASS
            if (node.xdrive != null) set += ConcreteProtocol.XRAY_XDRIVE
            if (node.masque != null) set += ConcreteProtocol.MASQUE
        }
        if (doc.ticket.isNotBlank()) {
            for (node in doc.cold) if (node.isUsable) legs.getOrPut(node.serverId) { mutableSetOf() } += ConcreteProtocol.HYSTERIA2
        }
        return legs.filterValues { it.isNotEmpty() }
    }

    /**
     * The stored connection for [serverId] over [protocol] (an offline rung stands for its base
     * protocol), or null when the working set has none.
     */
    fun resolve(serverId: String, protocol: ConcreteProtocol): OfflineConnection? {
        val doc = document ?: return null
        val hot = doc.hot.firstOrNull { it.serverId == serverId }
        fun xray(link: String?) = link?.takeIf { it.isNotBlank() }
            ?.let(XrayParams::fromShareLink)?.let(OfflineConnection::XrayConnection)
        return when (protocol.base) {
            ConcreteProtocol.XRAY -> xray(hot?.vless)
            ConcreteProtocol.XRAY_XHTTP -> xray(hot?.vlessXhttp)
            ConcreteProtocol.XRAY_WHITELIST_BYPASS -> xray(hot?.vlessBypass)
            ConcreteProtocol.HYSTERIA2 -> (hot?.hysteria2?.takeIf { it.isNotBlank() } ?: coldLink(doc, serverId))
                ?.let(Hysteria2Params::fromShareLink)?.let(OfflineConnection::Hysteria2Connection)
            else -> null
        }
    }

    /** The xdrive connection the working set holds for [nodeId]. */
    fun xdriveParamsFor(nodeId: String): XdriveParams? =
        connectionBlock(nodeId) { it.xdrive }?.toXdriveParams(null)

    /** The MASQUE connection the working set holds for [serverId]. */
    fun masqueParamsFor(serverId: String): MasqueParams? =
        connectionBlock(serverId) { it.masque }?.toMasqueParams(null)

    private fun connectionBlock(id: String, block: (HotNode) -> kotlinx.serialization.json.JsonObject?): ConnectionConfig? {
        val json = document?.hot?.firstOrNull { it.serverId == id }?.let(block) ?: return null
        return runCatching { ApiJson.decodeFromJsonElement(ConnectionConfig.serializer(), json) }.getOrNull()
    }

    /** Server id to node address, for the nodes the working set can dial. */
    private fun dialableNodes(doc: WorkingSetDocument): Map<String, String?> =
        doc.hot.filter { it.isUsable }.associate { it.serverId to it.host } +
            (if (doc.ticket.isBlank()) emptyMap() else doc.cold.filter { it.isUsable }.associate { it.serverId to it.host })

    /** A Hysteria2 share link for a cold node, authenticated with the document's ticket. */
    private fun coldLink(doc: WorkingSetDocument, serverId: String): String? {
        if (doc.ticket.isBlank()) return null
        val node = doc.cold.firstOrNull { it.serverId == serverId && it.isUsable } ?: return null
        val query = listOfNotNull(
            node.sni?.let { "sni=${encode(it)}" },
            "insecure=1".takeIf { node.insecure },
            node.pinSha256?.let { "pinSHA256=${encode(it)}" },
        ).joinToString("&")
        return "hysteria2://${encode(doc.ticket)}@${node.host}:${node.port}/?$query#${encode(node.serverId)}"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
}
