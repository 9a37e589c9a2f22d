/*
 * The stand-in's working-set routes: each account's working set, built from its tier. A free
 * account gets the free nodes, a premium one every node (the first two hot, the rest cold). The
 * document and its signed entitlement ticket are kept per account and issued anew only when the
 * tier changed or the ticket nears its expiry, so the version stays the same between fetches.
 * Nodes listen nowhere: their links name 127.0.0.1.
 */
package com.brivofen.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private class StandInNode(val id: String, val tier: String, val port: Int)

private val NODES = listOf(
    StandInNode("de-fra-1", "free", 4431),
    StandInNode("nl-ams-1", "free", 4432),
    StandInNode("us-nyc-1", "premium", 4433),
    StandInNode("jp-tyo-1", "premium", 4434),
)

private class IssuedWorkingSet(val tier: String, val expiresAt: Long, val document: JsonObject)

fun StandInServer.workingSetRoutes() {
    val issued = ConcurrentHashMap<String, IssuedWorkingSet>()
    val tokenOf = ConcurrentHashMap<String, String>()
    val accountOfToken = ConcurrentHashMap<String, Account>()
    val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    val b64 = Base64.getUrlEncoder().withoutPadding()

    fun ticket(account: Account, expiresAt: Long): String {
        val claims = b64.encodeToString(
            buildJsonObject { put("sub", account.id); put("tier", account.tier); put("exp", expiresAt) }
                .toString().encodeToByteArray(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(key) }
        return "$claims.${b64.encodeToString(mac.doFinal(claims.encodeToByteArray()))}"
    }

    fun build(account: Account, now: Long): IssuedWorkingSet {
        val tier = account.tier
        val expiresAt = now + TICKET_LIFETIME_S
        val nodes = NODES.filter { tier == "premium" || it.tier == "free" }
        val secret = UUID.nameUUIDFromBytes("${account.id}/working-set".encodeToByteArray())
        val token = tokenOf.computeIfAbsent(account.id) {
            UUID.randomUUID().toString().also { token -> accountOfToken[token] = account }
        }
        val ticket = ticket(account, expiresAt)
        val version = MessageDigest.getInstance("SHA-256")
            .digest("$tier|$ticket|${nodes.joinToString { it.id }}".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        val document = buildJsonObject {
            put("issued_at", now)
            put("version", version)
            put("order_rev", 1)
            put("ticket", ticket)
            put("token", token)
            putJsonArray("hot") {
                nodes.take(2).forEachIndexed { i, node ->
                    addJsonObject {
                        put("server_id", node.id)
                        put("host", "127.0.0.1")
                        put("vless", "vless://$secret@127.0.0.1:${node.port}?encryption=none&type=tcp#${node.id}")
                        put("hysteria2", "hysteria2://$secret@127.0.0.1:${node.port + 1000}/?insecure=1#${node.id}")
                        put("access_tier", node.tier)
                        put("rank", i + 1)
                    }
                }
            }
            putJsonArray("cold") {
                nodes.drop(2).forEachIndexed { i, node ->
                    addJsonObject {
                        put("server_id", node.id)
                        put("host", "127.0.0.1")
                        put("port", node.port + 1000)
                        put("insecure", true)
                        put("access_tier", node.tier)
                        put("rank", i + 3)
                    }
                }
            }
        }
        return IssuedWorkingSet(tier, expiresAt, document)
    }

    fun documentFor(account: Account): JsonObject {
        val now = System.currentTimeMillis() / 1000
        return issued.compute(account.id) { _, held ->
            if (held != null && held.tier == account.tier && held.expiresAt - now > RENEW_BEFORE_S) held
            else build(account, now)
        }!!.document
    }

    api.get("v1/working-set") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized", "no valid session")
        json(documentFor(account))
    }
    api.get("v1/working-set/token") { request ->
        val account = request.header("X-Working-Set-Token")?.let { accountOfToken[it] }
            ?: return@get error(401, "unauthorized", "unknown working-set token")
        json(documentFor(account))
    }
}

private const val TICKET_LIFETIME_S = 7 * 24 * 3600L
private const val RENEW_BEFORE_S = 24 * 3600L
