/*
 * The stand-in's OpenFlux relay routes: the relay nodes (fleet servers with `serves_openflux`) and
 * the account's channel to one, handed out as an `openflux://` link (base64url JSON of the node, a
 * secret of the account's own and the WebSocket carrier on the node's port of 127.0.0.1). A channel
 * is the account's held one until it fetches another; a paid node is refused to a free account, and
 * like the other whitelist legs a channel is refused (402) while the whitelist allowance is used up.
 */
package com.brivofen.stubs

import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

fun StandInServer.openFluxRoutes(fleetFile: File = File("stubs/server/fleet.json")) {
    val nodes = Json.parseToJsonElement(fleetFile.readText()).jsonObject["servers"]!!.jsonArray.map { it.jsonObject }
        .filter { node ->
            fun flag(name: String) = node[name]?.jsonPrimitive?.booleanOrNull
            flag("serves_openflux") == true && flag("is_active") != false
        }
    // Account id to the node it holds a channel to.
    val held = ConcurrentHashMap<String, String>()

    fun JsonObject.id() = getValue("id").jsonPrimitive.content

    api.get("/api/v1/openflux/nodes") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(buildJsonObject {
            putJsonArray("nodes") {
                nodes.forEach { node -> add(buildJsonObject { put("server_id", node.id()); put("held", held[account.id] == node.id()) }) }
            }
        })
    }
    api.post("/api/v1/openflux/nodes/{id}/channel") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val node = nodes.firstOrNull { it.id() == request.params.getValue("id") } ?: return@post error(404, "node_not_found")
        if (node["tier"]?.jsonPrimitive?.contentOrNull == "premium" && account.tier == "free") {
            return@post error(403, "premium_required")
        }
        whitelist.refusal(account)?.let { return@post it }
        val channel = buildJsonObject {
            put("server_id", node.id())
            put("secret", UUID.nameUUIDFromBytes("${account.id}/${node.id()}/openflux".encodeToByteArray()).toString())
            putJsonArray("transports") {
                add(buildJsonObject { put("type", "ws"); put("url", "ws://127.0.0.1:${node.getValue("port").jsonPrimitive.int}/relay") })
            }
        }
        held[account.id] = node.id()
        json(buildJsonObject { put("link", "openflux://" + Base64.getUrlEncoder().withoutPadding().encodeToString(channel.toString().encodeToByteArray())) })
    }
}
