/*
 * The free trial: one per account, TRIAL_DAYS long, and one per device where the client names its
 * install. A second start is refused with its reason, as is a start on an account that already pays.
 */
package com.brivofen.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val TRIAL_DAYS = 7

private class StandInTrial(val startedAt: Long, val endsAt: Long)

fun StandInServer.trialRoutes() {
    val trials = ConcurrentHashMap<String, StandInTrial>()
    val devices = ConcurrentHashMap<String, String>()

    fun answer(account: Account): JsonObject {
        val trial = trials[account.id]
        val now = System.currentTimeMillis() / 1000
        return buildJsonObject {
            when {
                trial != null -> {
                    put("status", if (trial.endsAt > now) "running" else "ended")
                    put("startedAt", trial.startedAt)
                    put("endsAt", trial.endsAt)
                }
                account.tier == "free" -> {
                    put("status", "available")
                    put("days", TRIAL_DAYS)
                }
                else -> {
                    put("status", "unavailable")
                    put("reason", "has_subscription")
                }
            }
        }
    }

    api.get("v1/trial") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(answer(account))
    }

    api.post("v1/trial/start") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val device = request.json()["installTxId"]?.jsonPrimitive?.contentOrNull
        synchronized(trials) {
            when {
                trials.containsKey(account.id) -> error(409, "already_used", "this account already had its trial")
                account.tier != "free" -> error(409, "has_subscription")
                device != null && devices[device].let { it != null && it != account.id } ->
                    error(409, "device_used", "this device already started a trial")
                else -> {
                    val now = System.currentTimeMillis() / 1000
                    trials[account.id] = StandInTrial(now, now + TRIAL_DAYS * 86_400L)
                    account.trialEndsAt = now + TRIAL_DAYS * 86_400L
                    if (device != null) devices[device] = account.id
                    // A started trial makes the account Premium (session checks report the tier).
                    account.tier = "premium"
                    json(answer(account))
                }
            }
        }
    }
}
