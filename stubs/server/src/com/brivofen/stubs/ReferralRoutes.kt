/*
 * The referral programme: every account gets its own code on first read; another account may
 * enter it once (its own code, an unknown code or a second claim are refused), and the inviter's
 * stats count it.
 */
package com.brivofen.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

/** Plan id, period in days, days for the inviter, days for the friend. */
private class StandInReward(val planId: String, val periodDays: Int, val referrerDays: Int, val refereeDays: Int)

private val REWARDS = listOf(StandInReward("monthly", 30, 7, 7), StandInReward("yearly", 365, 30, 30))

fun StandInServer.referralRoutes() {
    val codes = ConcurrentHashMap<String, String>()
    val owners = ConcurrentHashMap<String, String>()
    // Invited account id to the inviter's account id.
    val referredBy = ConcurrentHashMap<String, String>()
    val random = SecureRandom()

    fun codeOf(account: Account): String = synchronized(codes) {
        codes.getOrPut(account.id) {
            generateSequence { String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }) }
                .first { !owners.containsKey(it) }
                .also { owners[it] = account.id }
        }
    }

    fun program(account: Account): JsonObject {
        val code = codeOf(account)
        val canClaim = !referredBy.containsKey(account.id)
        val link = "${webBaseUrl}r/$code"
        return buildJsonObject {
            putJsonObject("program") {
                put("type", "enabled")
                put("code", code)
                putJsonObject("links") { put("web", link); put("play", link) }
                put("canInvite", true)
                putJsonArray("rewards") {
                    REWARDS.forEach { r ->
                        addJsonObject {
                            put("periodDays", r.periodDays)
                            put("referrerDays", r.referrerDays)
                            put("refereeDays", r.refereeDays)
                        }
                    }
                }
                putJsonObject("stats") {
                    put("attributed", referredBy.values.count { it == account.id })
                }
                putJsonObject("invited") { put("canClaim", canClaim); put("bonusAvailable", canClaim) }
                putJsonObject("refereeBonusByPlan") { if (canClaim) REWARDS.forEach { put(it.planId, it.refereeDays) } }
            }
            put("eligible", true)
        }
    }

    api.get("v1/referrals") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(program(account))
    }

    api.post("v1/referrals/claim") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val code = request.json()["code"]?.jsonPrimitive?.contentOrNull?.uppercase()
        if (code == null || code.length != 8 || code.any { it !in CODE_ALPHABET }) {
            return@post error(400, "invalid_code")
        }
        synchronized(referredBy) {
            val owner = owners[code]
            when {
                owner == null -> error(404, "code_not_found")
                owner == account.id -> error(409, "own_code")
                referredBy.containsKey(account.id) -> error(409, "already_attributed")
                else -> {
                    referredBy[account.id] = owner
                    json(
                        buildJsonObject {
                            put("newlyAttributed", true)
                            putJsonArray("bonusByPlan") {
                                REWARDS.forEach { r -> addJsonObject { put("planId", r.planId); put("days", r.refereeDays) } }
                            }
                        },
                    )
                }
            }
        }
    }
}
