/*
 * The whitelist allowance per account and window: a free account claims FREE_LIMIT once per
 * window (and a named device once per window, whichever account claims on it); any other tier has
 * PAID_LIMIT, and the packs it paid for: a pack adds bytes that never expire (spent once the
 * window's allowance is), a reset refills the window. The exit nodes report whitelist traffic on
 * `internal/whitelist/usage`; the whitelist-leg configs are refused (402) once nothing is left.
 */
package com.brivofen.stubs

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val WINDOW_SECONDS = 30 * 86_400L
private const val FREE_LIMIT = 100_000_000L
private const val PAID_LIMIT = 10_000_000_000L

/** The whitelist records of one stand-in. */
class WhitelistStandInState(private val server: StandInServer) {
    // Account id to the start of its current window (a free claim, or the paid window).
    val windows = ConcurrentHashMap<String, Long>()
    val used = ConcurrentHashMap<String, Long>()
    // Device id to the account that claimed on it and when.
    val deviceClaims = ConcurrentHashMap<String, Pair<String, Long>>()
    // Account id to the pack bytes spent; the paid reset checkouts already applied.
    private val packSpent = ConcurrentHashMap<String, Long>()
    private val resetsApplied: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun now() = System.currentTimeMillis() / 1000

    /** The running window's start, or null when a free account has no claim covering now. */
    fun windowOf(account: Account): Long? {
        val start = windows[account.id]
        if (start != null && now() < start + WINDOW_SECONDS) return start
        if (account.tier == "free") return null
        used[account.id] = 0L
        return now().also { windows[account.id] = it }
    }

    private fun windowLimit(account: Account) = when {
        windowOf(account) == null -> 0L
        account.tier == "free" -> FREE_LIMIT
        else -> PAID_LIMIT
    }

    /** Pack bytes bought and not spent; a paid reset not yet applied refills the window here. */
    private fun packBalance(account: Account): Long {
        var bought = 0L
        for (c in server.billing.checkouts.values) {
            if (c.accountId != account.id || c.status != "paid") continue
            val pack = server.billing.packs.firstOrNull { it.id == c.packId } ?: continue
            if (pack.kind == "PACK") bought += pack.bytes
            else if (resetsApplied.add(c.id)) used[account.id] = 0L
        }
        return bought - (packSpent[account.id] ?: 0L)
    }

    /** Packs count while the account may use them (not on the free plan). */
    private fun usablePacks(account: Account) = if (account.tier == "free") 0L else packBalance(account)

    /** The exit node's report: [bytes] come off the window's allowance first, then off the packs. */
    fun spend(account: Account, bytes: Long) = synchronized(this) {
        val fromWindow = minOf(bytes, (windowLimit(account) - (used[account.id] ?: 0L)).coerceAtLeast(0L))
        val fromPacks = minOf(bytes - fromWindow, usablePacks(account))
        used.merge(account.id, bytes - fromPacks, Long::plus)
        packSpent.merge(account.id, fromPacks, Long::plus)
    }

    fun quota(account: Account): JsonObject {
        val free = account.tier == "free"
        val start = windowOf(account)
        val limit = windowLimit(account)
        val packs = packBalance(account)
        val usable = usablePacks(account)
        val spent = if (start == null) 0L else used[account.id] ?: 0L
        return buildJsonObject {
            put("plan", if (free) "free" else "premium")
            put("shown", limit > 0)
            put("eligible", !free)
            put("limitBytes", limit + usable)
            put("baseLimitBytes", limit)
            put("usedBytes", spent)
            put("windowAllowanceBytes", limit)
            put("windowUsedBytes", spent)
            put("resetBytes", limit)
            put("packRemainingBytes", usable)
            put("packBalanceBytes", packs)
            put("exhausted", limit > 0 && spent >= limit + usable)
            if (start != null) {
                put("windowStart", start)
                put("resetsAt", start + WINDOW_SECONDS)
            }
            if (free) {
                putJsonObject("freeAllowance") {
                    put("limitBytes", FREE_LIMIT)
                    if (start != null) {
                        put("windowStart", start)
                        put("claimedUntil", start + WINDOW_SECONDS)
                    }
                }
            }
        }
    }

    /** The 402 a whitelist leg gets while [account] has nothing left to route, else null. */
    fun refusal(account: Account): Response? {
        val quota = quota(account)
        val limit = quota["limitBytes"]!!.jsonPrimitive.long
        if (limit > quota["usedBytes"]!!.jsonPrimitive.long) return null
        return json(
            buildJsonObject {
                put("error", "whitelist_quota_exceeded")
                put("limit_bytes", limit)
                quota["resetsAt"]?.let { put("resets_at", it.jsonPrimitive.long) }
                put("plan", quota["plan"]!!.jsonPrimitive.content)
            },
            402,
        )
    }
}

private val whitelistStates = WeakHashMap<StandInServer, WhitelistStandInState>()

/** This server's whitelist records. */
val StandInServer.whitelist: WhitelistStandInState
    get() = synchronized(whitelistStates) { whitelistStates.getOrPut(this) { WhitelistStandInState(this) } }

fun StandInServer.whitelistRoutes() {
    val whitelist = whitelist

    api.get("v1/whitelist/quota") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(whitelist.quota(account))
    }

    api.post("v1/whitelist/free-claim") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val device = request.json()["deviceId"]?.jsonPrimitive?.contentOrNull
        with(whitelist) {
            synchronized(windows) {
                val deviceClaim = device?.let { deviceClaims[it] }?.takeIf { now() < it.second + WINDOW_SECONDS }
                when {
                    account.tier != "free" || windowOf(account) != null -> error(409, "not_applicable")
                    deviceClaim != null && deviceClaim.first != account.id -> json(
                        buildJsonObject {
                            put("error", "device_used")
                            put("resetsAt", deviceClaim.second + WINDOW_SECONDS)
                        },
                        409,
                    )
                    else -> {
                        val start = now()
                        windows[account.id] = start
                        used[account.id] = 0L
                        if (device != null) deviceClaims[device] = account.id to start
                        json(quota(account))
                    }
                }
            }
        }
    }

    api.post("internal/whitelist/usage") { request ->
        val body = request.json()
        val account = body["accountId"]?.jsonPrimitive?.contentOrNull?.let { state.accounts[it] }
            ?: return@post error(404, "no_account")
        whitelist.spend(account, body["bytes"]!!.jsonPrimitive.long)
        json(whitelist.quota(account))
    }
}
