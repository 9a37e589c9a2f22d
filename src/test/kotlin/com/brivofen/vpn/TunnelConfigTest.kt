/*
 * Parses the JSON made by buildTunnelConfig and buildMultiHopTunnelConfig and checks its shape. A
 * single-server config needs a loopback HTTP inbound on 10809 beside a tun inbound, with the proxy
 * outbound first and the DNS server that was passed in. Its routing must send the bypassed domain
 * and the geosite category directly when geo assets are available. In multi-hop, the exit outbound
 * must dial through the entry outbound. The shared fixtures are a REALITY VLESS connection, a
 * BYPASS_LISTED route for one domain and geo assets marked available.
 */
package com.brivofen.vpn

import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.MultiHopLeg
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.settings.SiteRouteMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TunnelConfigTest {
    private val route = SiteBypassRoute(SiteRouteMode.BYPASS_LISTED, setOf("bank.example"), emptySet(), true)
    private val geo = XrayGeoAssets("/opt/core", available = true)
    private val vless = ConnectionConfig(
        protocol = "vless", host = "node.example", port = 443, uuid = "0b7e6d2c-0000-4000-8000-000000000001",
        security = "reality", sni = "www.example.com", publicKey = "pk", shortId = "ab",
    )

    private fun parse(config: String) = Json.parseToJsonElement(config).jsonObject
    /**
     * getValue throws for a missing key, so an absent section fails the test with an exception
     * rather than a false assertion.
     */
    private fun JsonObject.list(name: String) = getValue(name).jsonArray.map { it.jsonObject }
    private fun JsonObject.str(name: String) = getValue(name).jsonPrimitive.content

    @Test
    fun `a server config becomes the core config the desktop tunnel expects`() {
        val config = parse(
            buildTunnelConfig(
                ServerConfigData("de-fra-1", vless), vless, DnsOptions(listOf("https://dns.example/dns-query")),
                geo, route, warn = {},
            ),
        )
        val inbounds = config.list("inbounds")
        val http = inbounds.single { it.str("protocol") == "http" }
        assertEquals("127.0.0.1", http.str("listen"))
        assertEquals(10809, http.getValue("port").jsonPrimitive.int)
        assertTrue(inbounds.any { it.str("protocol") == "tun" })

        val proxy = config.list("outbounds").first()
        assertEquals("proxy", proxy.str("tag"))
        assertEquals("vless", proxy.str("protocol"))
        // This is a loose check: the host only has to appear somewhere in the outbound's JSON,
        // wherever the protocol settings place it.
        assertTrue("node.example" in proxy.toString())
        assertEquals("https://dns.example/dns-query", config.getValue("dns").jsonObject.getValue("servers").jsonArray.single().jsonPrimitive.content)
        // Listed sites and, with the geo databases, Russian services go direct.
        val direct = config.getValue("routing").jsonObject.list("rules").filter { it.str("outboundTag") == "direct" }.toString()
        assertTrue("domain:bank.example" in direct && "geosite:category-ru" in direct)
    }

    @Test
    fun `a multi-hop route dials the exit through the entry`() {
        val response = MultiHopConnectResponse(
            "route-1", MultiHopLeg("de-fra-1", "DE", vless), MultiHopLeg("us-nyc-1", "US", vless.copy(host = "exit.example")),
        )
        // The multi-hop builder returns an object that wraps the config text, hence the .config
        // before parsing.
        val outbounds = parse(buildMultiHopTunnelConfig(response, geo, route).config).list("outbounds")
        val exit = outbounds.single { it.str("tag") == "proxy" }
        assertTrue("exit.example" in exit.toString())
        // The exit outbound names the tag of another outbound in
        // streamSettings.sockopt.dialerProxy. The test finds that outbound by its tag and expects
        // the entry host node.example inside it.
        val dialer = exit.getValue("streamSettings").jsonObject.getValue("sockopt").jsonObject.str("dialerProxy")
        assertTrue(outbounds.single { it.str("tag") == dialer }.toString().contains("node.example"))
    }
}
