/*
 * OpenFlux: a relay that carries the tunnel over WebSocket connections to hosts a whitelist-only
 * network still reaches. A node is a server that also serves the relay; a channel is what the
 * WebSocket core needs to reach one node (its carrier transports and the channel secret).
 */
package com.brivofen.data.openflux

import com.brivofen.data.VpnServer
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.brivofen.core.error.AppError
import com.brivofen.data.server.refusalOf

/** A server that serves the relay; [held] when this account holds a channel to it. */
@Serializable
data class OpenFluxNode(
    @SerialName("server_id") val serverId: String,
    val held: Boolean = false,
)

/** One way the WebSocket core reaches the node: a [type] (`ws`) and its URL. */
@Serializable
data class OpenFluxTransport(val type: String, val url: String)

/** What the WebSocket core needs to reach one node. */
@Serializable
data class OpenFluxChannel(
    @SerialName("server_id") val serverId: String,
    val secret: String,
    val transports: List<OpenFluxTransport>,
)

/** The channel links the backend hands out: `openflux://` and the channel as base64url JSON. */
object OpenFluxLink {
    private const val SCHEME = "openflux://"

    fun decode(link: String): OpenFluxChannel? {
        if (!link.startsWith(SCHEME)) return null
        return runCatching {
            val text = Base64.getUrlDecoder().decode(link.removePrefix(SCHEME).trim()).decodeToString()
            json.decodeFromString<OpenFluxChannel>(text)
        }.getOrNull()?.takeIf { it.secret.isNotBlank() && it.transports.isNotEmpty() }
    }

    internal val json = Json { ignoreUnknownKeys = true }
}

/**
 * The server-list rows of the relay nodes the catalogue lists, the held one first. A row stands for
 * the WebSocket leg of its server and is metered by the whitelist quota.
 */
fun webSocketRows(nodes: List<OpenFluxNode>, servers: List<VpnServer>, heldServerId: String?): List<VpnServer> {
    val byId = servers.filterNot { it.isSyntheticRow }.associateBy { it.id }
    return nodes.sortedByDescending { it.serverId == heldServerId }.mapNotNull { node ->
        byId[node.serverId]?.copy(
            id = "ws:${node.serverId}", isSyntheticRow = true, isWhitelist = true, isWebSocket = true,
            webSocketNodeId = node.serverId, isWhitelistQuotaLeg = true, locked = false,
        )
    }
}

@Serializable
private data class NodesDto(val nodes: List<OpenFluxNode>)

/** The relay endpoints at [directBaseUrl], over [client]. */
class OpenFluxApi(private val client: HttpClient, directBaseUrl: String) {
    private val base = directBaseUrl.trimEnd('/') + "/api/v1/openflux"

    suspend fun nodes(): List<OpenFluxNode> =
        OpenFluxLink.json.decodeFromString<NodesDto>(checked(client.get("$base/nodes"))).nodes

    /** The channel link to [serverId]'s node. */
    suspend fun channelLink(serverId: String): String =
        OpenFluxLink.json.parseToJsonElement(checked(client.post("$base/nodes/${serverId.encodeURLPathPart()}/channel")))
            .jsonObject.getValue("link").jsonPrimitive.content

    private suspend fun checked(response: HttpResponse): String {
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return text
        throw when (response.status.value) {
            403 -> AppError.Vpn.PremiumRequired()
            // A used-up whitelist allowance, as the server configs name it.
            402 -> refusalOf(402, text)
            else -> AppError.Network.ServerError(response.status.value)
        }
    }
}
