/*
 * The whitelist allowance per account and window: a free account claims FREE_LIMIT once per
 * window (and a named device once per window, whichever account claims on it); any other tier has
 * PAID_LIMIT. The exit nodes report whitelist traffic on `internal/whitelist/usage`.
 */
package com.brivofen.stubs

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

fun StandInServer.whitelistRoutes() {
    // Account id to the start of its current window (a free claim, or the paid window).
    val windows = ConcurrentHashMap<String, Long>()
    val used = ConcurrentHashMap<String, Long>()
    // Device id to the account that claimed on it and when.
    val deviceClaims = ConcurrentHashMap<String, Pair<String, Long>>()

    fun now() = System.currentTimeMillis() / 1000

    /** The running window's start, or null when a free account has no claim covering now. */
    fun windowOf(account: Account): Long? {
        val start = windows[account.id]
        if (start != null && now() < start + WINDOW_SECONDS) return start
        if (account.tier == "free") return null
        used[account.id] = 0L
        return now().also { windows[account.id] = it }
    }

    fun quota(account: Account): JsonObject {
        val free = account.tier == "free"
        val start = windowOf(account)
        val limit = when {
            start == null -> 0L
            free -> FREE_LIMIT
            else -> PAID_LIMIT
        }
        val spent = if (start == null) 0L else used[account.id] ?: 0L
        return buildJsonObject {
            put("plan", if (free) "free" else "premium")
            put("shown", limit > 0)
            put("eligible", !free)
            put("limitBytes", limit)
            put("baseLimitBytes", limit)
            put("usedBytes", spent)
            put("windowAllowanceBytes", limit)
            put("windowUsedBytes", spent)
            put("resetBytes", limit)
            put("exhausted", limit > 0 && spent >= limit)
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

    api.get("v1/whitelist/quota") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(quota(account))
    }

    api.post("v1/whitelist/free-claim") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val device = request.json()["deviceId"]?.jsonPrimitive?.contentOrNull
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

    api.post("internal/whitelist/usage") { request ->
        val body = request.json()
        val account = body["accountId"]?.jsonPrimitive?.contentOrNull?.let { state.accounts[it] }
            ?: return@post error(404, "no_account")
        used.merge(account.id, body["bytes"]!!.jsonPrimitive.long, Long::plus)
        json(quota(account))
    }
}
