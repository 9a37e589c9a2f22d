/*
 * The working set: the account's own short list of nodes with everything needed to dial them,
 * issued by the backend for the account's tier. It lets the app connect without asking the API for
 * a server config first (and without the API at all while it can't be reached). Hot nodes carry
 * complete connection links; cold nodes carry only an address and are dialled with the document's
 * entitlement ticket.
 */
package com.brivofen.data.workingset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class WorkingSetDocument(
    /** When the backend issued it, epoch seconds. */
    @SerialName("issued_at") val issuedAt: Long,
    /** The backend's version of the content; an equal version means nothing changed. */
    val version: JsonElement? = null,
    /** Revision of the node order. */
    @SerialName("order_rev") val orderRev: Long? = null,
    /** The signed entitlement ticket ("" when none is issued); see [EntitlementTicket]. */
    val ticket: String = "",
    val hot: List<HotNode> = emptyList(),
    val cold: List<ColdNode> = emptyList(),
    /** The WebSocket relay block, when the account has one. */
    val openflux: JsonObject? = null,
    /** The whitelist traffic quota block, when the account has one. */
    @SerialName("whitelist_quota") val whitelistQuota: JsonObject? = null,
    /** Lets this installation fetch the document again without a session (the token channel). */
    val token: String? = null,
)

/** A node with complete connection links, one per leg it serves. */
@Serializable
data class HotNode(
    @SerialName("server_id") val serverId: String,
    /** The node's address, as the catalogue lists it. */
    val host: String? = null,
    /** Share links: VLESS (TCP), VLESS over XHTTP, Hysteria2, VLESS whitelist bypass. */
    val vless: String? = null,
    @SerialName("vless_xhttp") val vlessXhttp: String? = null,
    val hysteria2: String? = null,
    @SerialName("vless_bypass") val vlessBypass: String? = null,
    /** The xdrive and MASQUE connection blocks, in the API's server-config form. */
    val xdrive: JsonObject? = null,
    val masque: JsonObject? = null,
    /** "free" or "premium"; null reads as free. */
    @SerialName("access_tier") val accessTier: String? = null,
    /** Position in the backend's preference order (lower first). */
    val rank: Int? = null,
    /** Kept only as a last resort by the backend. */
    val soft: Boolean = false,
) {
    /** Carries at least one leg. */
    val isUsable: Boolean
        get() = listOf(vless, vlessXhttp, hysteria2, vlessBypass).any { !it.isNullOrBlank() } ||
            xdrive != null || masque != null
}

/** A Hysteria2 node known by address only; dialled with the document's ticket. */
@Serializable
data class ColdNode(
    @SerialName("server_id") val serverId: String,
    val host: String? = null,
    val port: Int = 0,
    val sni: String? = null,
    /** SHA-256 pin of the node's certificate. */
    @SerialName("pin_sha256") val pinSha256: String? = null,
    /** The node's certificate is not checked (only with a pin it stays safe). */
    val insecure: Boolean = false,
    @SerialName("access_tier") val accessTier: String? = null,
    val rank: Int? = null,
    val soft: Boolean = false,
) {
    val isUsable: Boolean
        get() = !host.isNullOrBlank() && port in 1..65535
}
