/*
 * Renders the Xray core's JSON config for one connection. Every config has the same frame: the
 * local HTTP inbound on 127.0.0.1:10809 (the one the system proxy points at) and a `tun` inbound
 * for hosts that route through a TUN device (the desktop drops it before starting the core); the
 * connection's outbound tagged `proxy`, plus `direct` and `block`; DNS from the DnsOptions; and
 * routing from the Site Bypass route and, when the geo databases are present, the Russian
 * services bypass.
 */
package com.brivofen.vpn

import com.brivofen.data.server.DnsOptions
import com.brivofen.data.settings.SiteRouteMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Where the core's geo databases (`geoip.dat`, `geosite.dat`) are, and whether they all are there. */
data class XrayGeoAssets(val path: String, val available: Boolean)

/**
 * A local inbound that replaces the standard ones: an HTTP proxy on 127.0.0.1:[port] that takes
 * only [user]/[password] (the real-delay probes run one per server).
 */
data class LocalInbound(val port: Int, val user: String, val password: String)

/**
 * Every builder hands a single main outbound to assemble, so all configs share one inbound, DNS
 * and routing frame; buildXdriveConfig and buildSocksRelayConfig always pass false for
 * paymentViaTunnel.
 */
object XrayConfig {
    /** The local HTTP inbound the system proxy points at. */
    const val HTTP_INBOUND_PORT = 10809

    /** The DNS of the WebSocket relay, whose carrier resolves nothing itself. */
    val SOCKS_RELAY_DNS = DnsOptions(listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"))

    /**
     * The main outbound must carry this tag, because the ONLY_LISTED rules point at it;
     * buildMultiHopTunnelConfig also gives it to the exit leg.
     */
    const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val BLOCK_TAG = "block"

    /**
     * DNS is taken from params.dnsOptions alone, so a caller that wants other DNS copies params
     * first, as buildTunnelConfig does; a null localInbound gives the standard inbounds.
     */
    fun buildXrayConfig(
        params: XrayParams,
        geoAssets: XrayGeoAssets,
        localInbound: LocalInbound?,
        siteBypass: SiteBypassRoute,
        paymentViaTunnel: Boolean = false,
    ): String = assemble(vlessOutbound(PROXY_TAG, params), params.dnsOptions, geoAssets, localInbound, siteBypass, paymentViaTunnel)

    fun buildHysteria2Config(
        params: Hysteria2Params,
        geoAssets: XrayGeoAssets,
        localInbound: LocalInbound?,
        siteBypass: SiteBypassRoute,
        paymentViaTunnel: Boolean = false,
    ): String = assemble(hysteria2Outbound(PROXY_TAG, params), params.dnsOptions, geoAssets, localInbound, siteBypass, paymentViaTunnel)

    fun buildXdriveConfig(
        params: XdriveParams,
        geoAssets: XrayGeoAssets,
        localInbound: LocalInbound?,
        siteBypass: SiteBypassRoute,
    ): String {
        // An xdrive connection is rendered as VLESS with security fixed to tls and network fixed
        // to xhttp; flow, publicKey and shortId stay unset, and the DNS goes to assemble as its
        // own argument instead.
        val vless = XrayParams(
            address = params.address, port = params.port, uuid = params.uuid, security = "tls",
            sni = params.sni, fingerprint = params.fingerprint, network = "xhttp", path = params.path,
        )
        return assemble(vlessOutbound(PROXY_TAG, vless), params.dns, geoAssets, localInbound, siteBypass, false)
    }

    /**
     * The WebSocket relay: traffic goes to the WebSocket core's SOCKS port on this machine, while
     * the [carrierRoute] hosts the core itself talks to go direct.
     */
    fun buildSocksRelayConfig(
        socksPort: Int,
        carrierRoute: List<String>,
        dns: DnsOptions?,
        geoAssets: XrayGeoAssets,
        localInbound: LocalInbound?,
        siteBypass: SiteBypassRoute,
    ): String {
        val outbound = buildJsonObject {
            put("tag", PROXY_TAG)
            put("protocol", "socks")
            putJsonObject("settings") {
                // The SOCKS server entry carries no account, so the relay reaches the local core
                // on socksPort without a user or password.
                putJsonArray("servers") { add(buildJsonObject { put("address", "127.0.0.1"); put("port", socksPort) }) }
            }
        }
        // The carrier hosts become the first direct rules, so the core's own connections to its
        // carrier never match a later rule that would send them back into the relay.
        return assemble(outbound, dns, geoAssets, localInbound, siteBypass, false, directDomains = carrierRoute)
    }

    /**
     * Builds one vnext server with one user; flow is written only when it is non-blank.
     */
    internal fun vlessOutbound(tag: String, p: XrayParams): JsonObject = buildJsonObject {
        put("tag", tag)
        put("protocol", "vless")
        putJsonObject("settings") {
            putJsonArray("vnext") {
                add(buildJsonObject {
                    put("address", p.address)
                    put("port", p.port)
                    putJsonArray("users") {
                        add(buildJsonObject {
                            put("id", p.uuid)
                            put("encryption", "none")
                            p.flow?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                        })
                    }
                })
            }
        }
        putJsonObject("streamSettings") {
            put("network", p.network)
            put("security", p.security)
            // Any security other than reality or tls, such as none, writes no settings block;
            // reality falls back to the chrome fingerprint, while tls writes none unless one is
            // given.
            when (p.security) {
                "reality" -> putJsonObject("realitySettings") {
                    p.sni?.let { put("serverName", it) }
                    p.publicKey?.let { put("publicKey", it) }
                    p.shortId?.let { put("shortId", it) }
                    put("fingerprint", p.fingerprint ?: "chrome")
                }
                "tls" -> putJsonObject("tlsSettings") {
                    p.sni?.let { put("serverName", it) }
                    p.fingerprint?.let { put("fingerprint", it) }
                }
            }
            // The same path field is written as serviceName for grpc. For example, network grpc
            // with path x gives grpcSettings.serviceName x, and tcp gets no settings block at all.
            when (p.network) {
                "ws" -> putJsonObject("wsSettings") { p.path?.let { put("path", it) } }
                "grpc" -> putJsonObject("grpcSettings") { p.path?.let { put("serviceName", it) } }
                "xhttp" -> putJsonObject("xhttpSettings") { p.path?.let { put("path", it) } }
            }
        }
    }

    /**
     * Security is always tls, and the insecure flag is never written, which is why
     * warnIfInsecureTlsUnsupported exists; a pin becomes a one-entry chain hash list.
     */
    internal fun hysteria2Outbound(tag: String, p: Hysteria2Params): JsonObject = buildJsonObject {
        put("tag", tag)
        put("protocol", "hysteria")
        putJsonObject("settings") {
            put("version", 2)
            put("address", p.address)
            put("port", p.port)
        }
        putJsonObject("streamSettings") {
            put("network", "hysteria")
            put("security", "tls")
            putJsonObject("tlsSettings") {
                p.sni?.let { put("serverName", it) }
                p.pinSha256?.let { pin -> putJsonArray("pinnedPeerCertificateChainSha256") { add(JsonPrimitive(pin)) } }
            }
            putJsonObject("hysteriaSettings") {
                put("version", 2)
                put("auth", p.auth)
            }
        }
    }

    /** The config around [outbound] (and any [extraOutbounds] it dials through). */
    internal fun assemble(
        outbound: JsonObject,
        dns: DnsOptions?,
        geoAssets: XrayGeoAssets,
        localInbound: LocalInbound?,
        siteBypass: SiteBypassRoute,
        paymentViaTunnel: Boolean,
        extraOutbounds: List<JsonObject> = emptyList(),
        directDomains: List<String> = emptyList(),
    ): String = buildJsonObject {
        putJsonObject("log") { put("loglevel", "warning") }
        // With null or empty DNS options the dns block is left out entirely, and the core resolves
        // on its own.
        if (dns != null && dns.servers.isNotEmpty()) {
            putJsonObject("dns") { putJsonArray("servers") { dns.servers.forEach { add(JsonPrimitive(it)) } } }
        }
        put("inbounds", inbounds(localInbound))
        // Xray treats the first outbound as the default for traffic no rule matches, so the main
        // outbound comes first, ahead of any dialer legs and of direct and block.
        put("outbounds", JsonArray(listOf(outbound) + extraOutbounds + listOf(
            buildJsonObject { put("tag", DIRECT_TAG); put("protocol", "freedom") },
            buildJsonObject { put("tag", BLOCK_TAG); put("protocol", "blackhole") },
        )))
        putJsonObject("routing") {
            // Under IPIfNonMatch, a domain that matches no domain rule is resolved, and its IP is
            // then checked against the ip rules.
            put("domainStrategy", "IPIfNonMatch")
            put("rules", routingRules(siteBypass, geoAssets, paymentViaTunnel, directDomains))
        }
    }.toString()

    /**
     * A local inbound replaces both standard inbounds: the early return skips http-in and tun-in.
     */
    private fun inbounds(local: LocalInbound?): JsonArray = buildJsonArray {
        if (local != null) {
            add(buildJsonObject {
                put("tag", "probe-in")
                put("protocol", "http")
                put("listen", "127.0.0.1")
                put("port", local.port)
                putJsonObject("settings") {
                    putJsonArray("accounts") { add(buildJsonObject { put("user", local.user); put("pass", local.password) }) }
                }
            })
            return@buildJsonArray
        }
        add(buildJsonObject {
            put("tag", "http-in")
            put("protocol", "http")
            put("listen", "127.0.0.1")
            put("port", HTTP_INBOUND_PORT)
            // Sniffing HTTP and TLS recovers the domain name, so domain rules still apply to
            // requests that arrive addressed by IP.
            putJsonObject("sniffing") { put("enabled", true); putJsonArray("destOverride") { add(JsonPrimitive("http")); add(JsonPrimitive("tls")) } }
        })
        add(buildJsonObject {
            put("tag", "tun-in")
            put("protocol", "tun")
            putJsonObject("settings") { put("name", "xray0"); put("MTU", 1500) }
        })
    }

    /**
     * Xray applies the first rule that matches, so the order is fixed: carrier hosts, then private
     * and loopback ranges, then the listed targets, then the tail rules for the mode.
     */
    private fun routingRules(
        route: SiteBypassRoute,
        geo: XrayGeoAssets,
        paymentViaTunnel: Boolean,
        directDomains: List<String>,
    ): JsonArray = buildJsonArray {
        // A rule with no values is skipped, so an empty domain or IP set emits nothing instead of
        // an empty match list.
        fun rule(tag: String, key: String, values: Collection<String>) {
            if (values.isEmpty()) return
            add(buildJsonObject { put("type", "field"); put(key, JsonArray(values.map(::JsonPrimitive))); put("outboundTag", tag) })
        }
        // full: matches the exact host only, whereas the domain: prefix used for the listed
        // domains also matches their subdomains.
        rule(DIRECT_TAG, "domain", directDomains.map { "full:$it" })
        rule(DIRECT_TAG, "ip", listOf("127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "::1/128", "fc00::/7"))
        // Under ONLY_LISTED the listed targets go to proxy and everything else goes direct through
        // the catch-all rule. In any other mode the listed targets go direct, and unmatched
        // traffic falls to the default proxy outbound.
        val listedTag = if (route.routeMode == SiteRouteMode.ONLY_LISTED) PROXY_TAG else DIRECT_TAG
        rule(listedTag, "domain", route.domains.map { "domain:$it" })
        rule(listedTag, "ip", route.ipTargets)
        if (route.routeMode == SiteRouteMode.ONLY_LISTED) {
            add(buildJsonObject { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", DIRECT_TAG) })
        } else if (route.bypassRussianServices && geo.available && !paymentViaTunnel) {
            rule(DIRECT_TAG, "domain", listOf("geosite:category-ru"))
            rule(DIRECT_TAG, "ip", listOf("geoip:ru"))
        }
    }

}
