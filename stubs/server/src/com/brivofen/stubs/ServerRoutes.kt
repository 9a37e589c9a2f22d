/*
 * The stand-in's server routes: the catalogue, per-connect server configs and their release,
 * whitelist-leg configs, multi-hop countries and route allocation, and the caller's geolocation.
 * The fleet and the address plan come from `stubs/server/fleet.json`. A free account sees the
 * paid servers locked and without their address, and is refused their configs; every node listens
 * on 127.0.0.1 (nowhere). The whitelist legs are refused while the whitelist allowance is used up.
 */
package com.brivofen.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class FleetServer(val json: JsonObject) {
    val id = json.string("id")!!
    val countryCode = json.string("country_code")!!
    val country = json.string("country")!!
    val premium = json.string("tier") == "premium"
    val active = json["is_active"]?.jsonPrimitive?.booleanOrNull ?: true
    val port = json["port"]!!.jsonPrimitive.int
    fun serves(flag: String) = json[flag]?.jsonPrimitive?.booleanOrNull == true
}

private class Route(val id: String, val accountId: String, val entry: FleetServer, val exit: FleetServer)

private fun JsonObject.string(name: String) = get(name)?.jsonPrimitive?.contentOrNull

fun StandInServer.serverRoutes(fleetFile: File = File("stubs/server/fleet.json")) {
    val fleetJson = Json.parseToJsonElement(fleetFile.readText()).jsonObject
    val fleet = fleetJson["servers"]!!.jsonArray.map { FleetServer(it.jsonObject) }
    val addressPlan = fleetJson["address_plan"]!!.jsonArray.map { it.jsonObject }
    val heldConfigs = ConcurrentHashMap<String, String>()
    val routes = ConcurrentHashMap<String, Route>()

    fun premiumOf(account: Account) = account.tier == "premium"

    fun connection(server: FleetServer, account: Account, protocol: String) = buildJsonObject {
        put("protocol", protocol)
        put("host", "127.0.0.1")
        put("port", server.port)
        when (protocol) {
            "hysteria2" -> {
                put("password", UUID.nameUUIDFromBytes("${account.id}/${server.id}/hy2".encodeToByteArray()).toString())
                // The SNI sits under the reserved .invalid top-level domain, which by the DNS
                // standard never resolves, so this name points at no real host.
                put("sni", "${server.id}.nodes.invalid")
            }
            else -> {
                put("uuid", UUID.nameUUIDFromBytes("${account.id}/${server.id}".encodeToByteArray()).toString())
                put("security", "reality")
                put("sni", "www.example.com")
                // This public key is fixed text built from the server id, not the encoded X25519
                // key a REALITY public key is, so no REALITY handshake can be made with it.
                put("public_key", "stand-in-${server.id}")
                put("short_id", server.id.hashCode().toUInt().toString(16))
                put("transport", if (protocol == "xdrive") "xhttp" else "tcp")
            }
        }
    }

    /** The server's config for [account], or the refusal the backend would give; [hold] takes a slot. */
    fun config(request: Request, serverId: String, protocol: String, serves: String? = null, hold: Boolean = true): Response {
        val account = state.accountFor(request) ?: return error(401, "unauthorized")
        val server = fleet.firstOrNull { it.id == serverId } ?: return error(404, "server_not_found")
        if (!server.active || (serves != null && !server.serves(serves))) return error(409, "server_unavailable")
        if (server.premium && !premiumOf(account) && !(serves == "serves_xdrive" && server.serves("serves_free_xdrive"))) {
            return error(403, "premium_required")
        }
        // The whitelist legs are metered: none is handed out while the allowance is used up.
        if (serves != null) whitelist.refusal(account)?.let { return it }
        if (protocol == "masque" && !server.serves("serves_masque")) return error(409, "masque_not_offered")
        if (protocol !in PROTOCOLS) return error(400, "bad_request", "unknown protocol $protocol")
        if (hold) heldConfigs[account.id] = server.id
        return json(buildJsonObject { put("server_id", server.id); put("connection", connection(server, account, protocol)) })
    }

    api.get("/api/v1/servers") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(buildJsonObject {
            putJsonArray("servers") {
                for (server in fleet) {
                    val locked = server.premium && !premiumOf(account)
                    add(JsonObject(server.json.filterKeys { it != "port" } + buildJsonObject {
                        put("locked", locked)
                        if (!locked) put("host", "127.0.0.1")
                    }))
                }
            }
        })
    }
    api.post("/api/v1/servers/{id}/config") { request ->
        config(request, request.params.getValue("id"), request.json().string("protocol") ?: "xray")
    }
    api.post("/api/v1/servers/{id}/probe-key") { request ->
        config(request, request.params.getValue("id"), "xray", hold = false)
    }
    api.post("/api/v1/servers/config/release") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        heldConfigs.remove(account.id)
        json(buildJsonObject { put("released", true) })
    }
    api.post("/api/v1/whitelist-bypass/{id}/config") { request ->
        config(request, request.params.getValue("id"), "xray_whitelist_bypass", "serves_whitelist_bypass")
    }
    api.post("/api/v1/xdrive/{id}/config") { request ->
        config(request, request.params.getValue("id"), "xdrive", "serves_xdrive")
    }

    api.get("/api/v1/multihop/countries") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(buildJsonObject {
            putJsonArray("countries") {
                fleet.filter { it.active }.distinctBy { it.countryCode }.forEach { server ->
                    add(buildJsonObject {
                        put("country_code", server.countryCode)
                        put("country", server.country)
                        put("locked", !premiumOf(account))
                    })
                }
            }
        })
    }
    api.post("/api/v1/multihop/routes") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        if (!premiumOf(account)) return@post error(403, "premium_required")
        val body = request.json()
        val entryCode = body.string("entry_country") ?: return@post error(400, "bad_request", "entry_country")
        val exitCode = body.string("exit_country") ?: return@post error(400, "bad_request", "exit_country")
        if (entryCode.equals(exitCode, ignoreCase = true)) return@post error(400, "bad_request", "same country")
        fun pick(code: String) = fleet.filter { it.active && it.countryCode.equals(code, ignoreCase = true) }
            .minByOrNull { it.json["load"]?.jsonPrimitive?.int ?: 0 }
        val entry = pick(entryCode) ?: return@post error(409, "server_unavailable")
        val exit = pick(exitCode) ?: return@post error(409, "server_unavailable")
        val protocol = if (body.string("protocol") == "hysteria2") "hysteria2" else "xray"
        val route = Route(UUID.randomUUID().toString(), account.id, entry, exit)
        routes[route.id] = route
        fun leg(server: FleetServer) = buildJsonObject {
            put("server_id", server.id)
            put("country_code", server.countryCode)
            put("connection", connection(server, account, protocol))
        }
        json(buildJsonObject { put("route_id", route.id); put("entry", leg(entry)); put("exit", leg(exit)) })
    }
    api.delete("/api/v1/multihop/routes/{id}") { request ->
        val account = state.accountFor(request) ?: return@delete error(401, "unauthorized")
        val route = routes[request.params.getValue("id")] ?: return@delete error(404, "route_not_found")
        if (route.accountId != account.id) return@delete error(404, "route_not_found")
        routes.remove(route.id)
        json(buildJsonObject { put("released", true) })
    }

    api.get("/api/v1/geolocation") { request ->
        val address = request.exchange.remoteAddress.address
        val place = addressPlan.firstOrNull { inCidr(address, it.string("cidr")!!) }
        json(buildJsonObject {
            put("ip", address.hostAddress)
            if (place != null) {
                put("country_code", place.string("country_code"))
                put("country", place.string("country"))
                put("city", place.string("city"))
                put("lat", place["lat"]!!.jsonPrimitive.double)
                put("lon", place["lon"]!!.jsonPrimitive.double)
            } else {
                put("country_code", "")
            }
        })
    }
}

private val PROTOCOLS = setOf("xray", "hysteria2", "masque", "xray_whitelist_bypass", "xdrive")

private fun inCidr(address: InetAddress, cidr: String): Boolean {
    val (base, bits) = cidr.split('/').let { InetAddress.getByName(it[0]) to it[1].toInt() }
    if (base.address.size != address.address.size) return false
    val size = base.address.size * 8
    val mask = BigInteger.ONE.shiftLeft(size).subtract(BigInteger.ONE).shiftRight(size - bits).shiftLeft(size - bits)
    return BigInteger(1, base.address).and(mask) == BigInteger(1, address.address).and(mask)
}
