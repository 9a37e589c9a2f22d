/*
 * Turns the backend's answers into the core's config: a server config for one connect
 * (buildTunnelConfig), or an allocated multi-hop route (buildMultiHopTunnelConfig).
 */
package com.brivofen.vpn

import com.brivofen.core.error.AppError
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.ServerConfigData
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/** The config of a multi-hop connection: traffic enters at the route's entry and leaves at its exit. */
data class MultiHopTunnelConfig(val config: String, val routeId: String)

/**
 * The core config for [connectionConfig] (from [configData]), by its protocol. [dnsOptions]
 * replaces the DNS the config carries. Throws [AppError.Vpn.ConfigInvalid] for a config the core
 * can't dial, and [AppError.Vpn.MasqueNotOffered] for MASQUE, which the core doesn't speak.
 */
fun buildTunnelConfig(
    configData: ServerConfigData,
    connectionConfig: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
    paymentViaTunnel: Boolean = false,
): String {
    debug("tunnel config: ${configData.serverId} over ${connectionConfig.protocol}")
    return when (connectionConfig.protocol.lowercase()) {
        "hysteria2" -> {
            val params = connectionConfig.toHysteria2Params().copy(dnsOptions = dnsOptions)
            params.warnIfInsecureTlsUnsupported(warn)
            XrayConfig.buildHysteria2Config(params, geoAssets, null, siteBypass, paymentViaTunnel)
        }
        "xdrive" -> XrayConfig.buildXdriveConfig(
            connectionConfig.toXdriveParams(dnsOptions) ?: throw AppError.Vpn.ConfigInvalid,
            geoAssets, null, siteBypass,
        )
        "masque" -> buildMasqueTunnelConfig(
            connectionConfig.toMasqueParams(dnsOptions) ?: throw AppError.Vpn.ConfigInvalid,
            dnsOptions, geoAssets, siteBypass, debug,
        )
        else -> XrayConfig.buildXrayConfig(
            connectionConfig.toXrayParams().copy(dnsOptions = dnsOptions), geoAssets, null, siteBypass, paymentViaTunnel,
        )
    }
}

/**
 * MASQUE runs over HTTP/3 proxying, which the desktop core (Xray) doesn't speak: refused with
 * [AppError.Vpn.MasqueNotOffered].
 */
@Suppress("UNUSED_PARAMETER")
fun buildMasqueTunnelConfig(
    params: MasqueParams,
    dns: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    debug: (String) -> Unit = {},
): String {
    debug("masque: ${params.address} refused, the core has no MASQUE client")
    throw AppError.Vpn.MasqueNotOffered
}

/**
 * The ping core's config: each leg gets its own password-protected HTTP inbound, routed to an
 * outbound for its server. No DNS or site routing: the probes only time requests.
 */
fun buildProbeConfig(legs: List<Pair<LocalInbound, ConnectionConfig>>): String = buildJsonObject {
    put("log", buildJsonObject { put("loglevel", JsonPrimitive("warning")) })
    put("inbounds", JsonArray(legs.mapIndexed { i, (inbound, _) ->
        buildJsonObject {
            put("tag", JsonPrimitive("in-$i"))
            put("protocol", JsonPrimitive("http"))
            put("listen", JsonPrimitive("127.0.0.1"))
            put("port", JsonPrimitive(inbound.port))
            put("settings", buildJsonObject {
                put("accounts", JsonArray(listOf(buildJsonObject {
                    put("user", JsonPrimitive(inbound.user))
                    put("pass", JsonPrimitive(inbound.password))
                })))
            })
        }
    }))
    put("outbounds", JsonArray(legs.mapIndexed { i, (_, connection) -> legOutbound("out-$i", connection) }))
    put("routing", buildJsonObject {
        put("rules", JsonArray(legs.indices.map { i ->
            buildJsonObject {
                put("type", JsonPrimitive("field"))
                put("inboundTag", JsonArray(listOf(JsonPrimitive("in-$i"))))
                put("outboundTag", JsonPrimitive("out-$i"))
            }
        }))
    })
}.toString()

/**
 * The config of an allocated multi-hop route: the exit's outbound is dialled through the entry's
 * (Xray's dialer proxy), so the exit server sees the entry server, not this machine.
 */
fun buildMultiHopTunnelConfig(
    response: MultiHopConnectResponse,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    dnsOptions: DnsOptions? = null,
    debug: (String) -> Unit = {},
): MultiHopTunnelConfig {
    debug("multi-hop: ${response.entry.serverId} -> ${response.exit.serverId} (route ${response.routeId})")
    val entry = legOutbound(ENTRY_TAG, response.entry.connection)
    val exit = legOutbound(XrayConfig.PROXY_TAG, response.exit.connection).viaDialer(ENTRY_TAG)
    val config = XrayConfig.assemble(
        exit, dnsOptions ?: response.exit.connection.dnsOptions, geoAssets, null, siteBypass, false,
        extraOutbounds = listOf(entry),
    )
    return MultiHopTunnelConfig(config, response.routeId)
}

private const val ENTRY_TAG = "entry"

internal fun legOutbound(tag: String, connection: ConnectionConfig): JsonObject =
    if (connection.protocol.equals("hysteria2", ignoreCase = true)) {
        XrayConfig.hysteria2Outbound(tag, connection.toHysteria2Params())
    } else {
        XrayConfig.vlessOutbound(tag, connection.toXrayParams())
    }

private fun JsonObject.viaDialer(tag: String): JsonObject {
    val stream = this["streamSettings"]?.jsonObject ?: JsonObject(emptyMap())
    val sockopt = buildJsonObject { put("dialerProxy", JsonPrimitive(tag)) }
    return JsonObject(this + ("streamSettings" to JsonObject(stream + ("sockopt" to sockopt))))
}

private fun ConnectionConfig.toXrayParams() = XrayParams(
    address = effectiveHost ?: throw AppError.Vpn.ConfigInvalid,
    port = port,
    uuid = uuid ?: throw AppError.Vpn.ConfigInvalid,
    flow = flow,
    security = security ?: "none",
    sni = sni,
    publicKey = publicKey,
    shortId = shortId,
    fingerprint = fingerprint,
    network = transport ?: "tcp",
    path = path,
    dnsOptions = dnsOptions,
)

private fun ConnectionConfig.toHysteria2Params() = Hysteria2Params(
    address = effectiveHost ?: throw AppError.Vpn.ConfigInvalid,
    port = port,
    auth = password ?: throw AppError.Vpn.ConfigInvalid,
    sni = sni,
    insecure = insecure,
    dnsOptions = dnsOptions,
)
