/*
 * Billing on the stand-in: plans with prices per period, whitelist-traffic packs, checkout sessions
 * whose payment page lives on the web port, and the account's subscription, derived from its paid
 * plan checkouts (free until one is paid). The payment page takes no payment: every checkout stays
 * pending until it is canceled or failed; nothing here marks one paid.
 */
package com.brivofen.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class StandInPlan(val id: String, val name: String, val periodDays: Int, val amountMinor: Long, val currency: String = "RUB")

class StandInPack(val id: String, val kind: String, val bytes: Long, val amountMinor: Long, val savingsPercent: Int = 0)

/** A checkout of a plan or pack: pending until paid (by the payment provider), failed or canceled. */
class StandInCheckout(val id: String, val accountId: String, val planId: String?, val packId: String?, val paymentUrl: String) {
    @Volatile var status: String = "pending"
    @Volatile var paidAtEpochSeconds: Long = 0L
}

class BillingStandInState {
    val plans = listOf(
        StandInPlan("plus_1m", "Plus 1 month", 30, 29_900),
        StandInPlan("plus_6m", "Plus 6 months", 180, 149_000),
        StandInPlan("plus_12m", "Plus 12 months", 365, 249_000),
    )
    val packs = listOf(
        StandInPack("wl_10g", "PACK", 10_000_000_000, 9_900),
        StandInPack("wl_50g", "PACK", 50_000_000_000, 39_900, savingsPercent = 20),
        StandInPack("wl_reset", "RESET", 30_000_000_000, 14_900),
    )
    /** Payment options the provider can't take right now (names of the client's PaymentOption). */
    val unavailableOptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val checkouts = ConcurrentHashMap<String, StandInCheckout>()

    /** The account's paid plan checkouts, oldest payment first. */
    fun paidPlans(accountId: String): List<StandInCheckout> =
        checkouts.values.filter { it.accountId == accountId && it.planId != null && it.status == "paid" }
            .sortedBy { it.paidAtEpochSeconds }
}

private val billingStates = WeakHashMap<StandInServer, BillingStandInState>()

/** This server's billing records. */
val StandInServer.billing: BillingStandInState
    get() = synchronized(billingStates) { billingStates.getOrPut(this) { BillingStandInState() } }

private val PAYMENT_OPTIONS = setOf("SBP", "CRYPTO", "WATA")
private const val DAY = 86_400L

fun StandInServer.billingRoutes() {
    val billing = billing

    fun price(amountMinor: Long, currency: String = "RUB") =
        buildJsonObject {
            put("amount_minor", amountMinor); put("currency", currency)
            put("amount_decimal", String.format(java.util.Locale.ROOT, "%d.%02d", amountMinor / 100, amountMinor % 100))
        }

    fun session(c: StandInCheckout) = json(
        buildJsonObject { put("checkout_id", c.id); put("payment_url", c.paymentUrl); put("status", c.status) },
    )

    /** A new pending checkout after the checks the provider makes on every order. */
    fun openCheckout(request: Request, account: Account, planId: String?, packId: String?): Response {
        val body = request.json()
        val email = body["email"]?.jsonPrimitive?.contentOrNull
        val option = body["payment_option"]?.jsonPrimitive?.contentOrNull
        if (option !in PAYMENT_OPTIONS) return error(400, "invalid_request", "unknown payment option")
        if (option in billing.unavailableOptions) return error(400, "payment_method_unavailable")
        // A missing contact is left to the payment page; a given one must be an address.
        if (email != null && '@' !in email) return error(400, "buyer_contact_required")
        val id = UUID.randomUUID().toString()
        val checkout = StandInCheckout(id, account.id, planId, packId, webBaseUrl + "pay/$id")
        billing.checkouts[id] = checkout
        return session(checkout)
    }

    fun ownCheckout(request: Request, action: (StandInCheckout) -> Response): Response {
        val account = state.accountFor(request) ?: return error(401, "unauthorized")
        val checkout = billing.checkouts[request.params.getValue("id")]
            ?.takeIf { it.accountId == account.id } ?: return error(404, "not_found", "no such checkout")
        return action(checkout)
    }

    /** The end of the paid periods laid end to end; 0 while the account never paid. */
    fun premiumUntil(account: Account): Long {
        var end = 0L
        for (c in billing.paidPlans(account.id)) {
            end = maxOf(end, c.paidAtEpochSeconds) + billing.plans.first { it.id == c.planId }.periodDays * DAY
        }
        // The account's tier follows its paid time and a running trial: premium while either runs,
        // free once both ran out.
        val active = maxOf(end, account.trialEndsAt) > System.currentTimeMillis() / 1000
        if (active) account.tier = "premium" else if (account.tier == "premium") account.tier = "free"
        return end
    }

    fun premium(account: Account) = maxOf(premiumUntil(account), account.trialEndsAt) > System.currentTimeMillis() / 1000

    /** A started trial, as the subscription row of an account that never paid; null without one. */
    fun trialSubscription(account: Account): JsonObject? {
        val end = account.trialEndsAt.takeIf { it > 0 } ?: return null
        val active = end > System.currentTimeMillis() / 1000
        return buildJsonObject {
            put("plan_name", "Plus trial")
            put("status", if (active) "active" else "expired")
            put("current_period_end", end)
            put("premium_until", end)
            put("premium_active", active)
            put("origin", "TRIAL")
        }
    }

    /** The subscription row: the paid plans', else a started trial's; null while the account did neither. */
    fun subscription(account: Account): JsonObject? {
        val paid = billing.paidPlans(account.id).ifEmpty { return trialSubscription(account) }
        val end = premiumUntil(account)
        val last = billing.plans.first { it.id == paid.last().planId }
        val active = premium(account)
        return buildJsonObject {
            put("plan_name", last.name)
            put("period_days", last.periodDays)
            put("status", if (active) "active" else "expired")
            put("price", price(last.amountMinor, last.currency))
            put("auto_renew", false)
            put("purchase_date", paid.first().paidAtEpochSeconds)
            put("current_period_end", end)
            put("premium_until", end)
            put("premium_active", active)
            put("origin", "PAYMENT")
        }
    }

    api.get("api/v1/billing/plans") {
        json(buildJsonObject {
            put("plans", buildJsonArray {
                billing.plans.forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id); put("name", p.name); put("period_days", p.periodDays)
                        put("price", price(p.amountMinor, p.currency))
                    })
                }
            })
        })
    }
    api.get("api/v1/billing/payment-options") {
        json(buildJsonObject { put("unavailable", JsonArray(billing.unavailableOptions.map(::JsonPrimitive))) })
    }
    api.get("api/v1/billing/subscription") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        val history = billing.paidPlans(account.id).map { c ->
            val plan = billing.plans.first { it.id == c.planId }
            buildJsonObject {
                put("id", c.id); put("date", c.paidAtEpochSeconds); put("plan_name", plan.name)
                put("price", price(plan.amountMinor, plan.currency)); put("status", "paid")
            }
        }
        json(buildJsonObject {
            put("subscription", subscription(account) ?: JsonNull)
            put("history", JsonArray(history))
        })
    }
    api.post("api/v1/billing/checkout") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val planId = request.json()["plan_id"]?.jsonPrimitive?.contentOrNull
        if (billing.plans.none { it.id == planId }) return@post error(400, "unknown_plan")
        openCheckout(request, account, planId, null)
    }
    api.get("api/v1/billing/whitelist-packs") { request ->
        val account = state.accountFor(request) ?: return@get error(401, "unauthorized")
        json(buildJsonObject {
            put("offered", premium(account))
            put("packs", buildJsonArray {
                billing.packs.forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id); put("kind", p.kind); put("bytes", p.bytes)
                        put("price", price(p.amountMinor)); put("savings_percent", p.savingsPercent)
                    })
                }
            })
        })
    }
    api.post("api/v1/billing/whitelist-packs/checkout") { request ->
        val account = state.accountFor(request) ?: return@post error(401, "unauthorized")
        val packId = request.json()["pack_id"]?.jsonPrimitive?.contentOrNull
        if (billing.packs.none { it.id == packId }) return@post error(400, "whitelist_pack_unavailable")
        if (!premium(account)) return@post error(403, "whitelist_pack_premium_required")
        openCheckout(request, account, null, packId)
    }
    for (root in listOf("api/v1/billing/checkout", "api/v1/billing/whitelist-packs/checkout")) {
        api.get("$root/{id}") { request -> ownCheckout(request, ::session) }
        api.post("$root/{id}/cancel") { request ->
            ownCheckout(request) { c -> if (c.status == "pending") c.status = "canceled"; session(c) }
        }
    }

    // The payment page: shows the order and takes no payment; leaving it fails the order.
    web.get("pay/{id}") { request ->
        val c = billing.checkouts[request.params.getValue("id")] ?: return@get html("<h1>Unknown order</h1>", 404)
        val what = c.planId?.let { id -> billing.plans.first { it.id == id }.let { "${it.name}, ${it.periodDays} days: ${it.amountMinor / 100.0} ${it.currency}" } }
            ?: billing.packs.first { it.id == c.packId }.let { "Whitelist traffic ${it.id}: ${it.amountMinor / 100.0} RUB" }
        html(
            "<h1>Payment</h1><p>$what</p><p>Status: ${c.status}. This stand-in takes no payments; " +
                "the order stays unpaid.</p><p><a href=\"/billing/fail?checkout=${c.id}\">Cancel payment</a></p>",
        )
    }
    web.get("billing/success") { html("<h1>Thank you</h1><p>Return to the app; it checks the payment.</p>") }
    web.get("billing/fail") { request ->
        request.query["checkout"]?.let { billing.checkouts[it] }?.let { if (it.status == "pending") it.status = "failed" }
        html("<h1>Payment not completed</h1><p>Return to the app.</p>")
    }
}
