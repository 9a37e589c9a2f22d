/*
 * Takes one snapshot of the account's tier evidence and renders it as diagnostic text. Every
 * reading is copied from the graph's current values when the object is built, so later label calls
 * describe that moment even if the sources change. The auth and billing answers are folded into
 * one server reading, which ticketLabel and lockNote use to describe whether the witnesses agree.
 */
package com.brivofen.ui.support

import com.brivofen.data.billing.SubscriptionSnapshot
import com.brivofen.data.subscription.Tier
import com.brivofen.data.workingset.EntitlementTicket
import com.brivofen.ui.di.UiGraph

/**
 * One reading of what confirms the account's tier.
 *
 * Compares the merged tier with the auth answer, the billing answer and the held ticket,
 * and renders a label for each.
 */
internal class EntitlementWitnesses(
    graph: UiGraph,
    private val ticket: EntitlementTicket?,
    private val nowSeconds: Long,
) {
    private val merged = graph.subscriptionSource.tier.value
    private val mergedConfirmed = graph.subscriptionSource.tierConfirmed.value
    /**
     * An unconfirmed auth tier is treated as no answer, so it takes part in neither the server
     * reading nor the ticket comparison.
     */
    private val auth = graph.authRepository.tier.value.takeIf { graph.authRepository.tierConfirmed.value }
    private val scoped = graph.authRepository.isScoped.value
    private val premiumActive = graph.billingRepository.premiumActive.value
    private val billingRow = graph.billingRepository.subscription.value
    /**
     * A scoped session yields no billing answer, which leaves only auth in the server reading.
     */
    private val billing = if (!scoped) premiumActive else null
    private val ticketExpired = ticket?.isExpiredAt(nowSeconds) ?: false
    // An expired ticket does not count as premium.
    private val ticketPremium = ticket?.isPremium == true && !ticketExpired
    /**
     * For example, auth premium with billing false gives SPLIT, and with both null the result is
     * NO_ANSWER.
     */
    private val serverReadings = listOfNotNull(auth?.let { it == Tier.Premium }, billing)
    private val server = when {
        serverReadings.isEmpty() -> ServerReading.NO_ANSWER
        serverReadings.all { it } -> ServerReading.PREMIUM
        serverReadings.none { it } -> ServerReading.FREE
        else -> ServerReading.SPLIT
    }

    fun mergedLabel(): String {
        val holders = listOfNotNull(
            "auth".takeIf { auth == Tier.Premium },
            "billing".takeIf { premiumActive == true },
            "the ticket".takeIf { ticketPremium },
        )
        // A reason is added only when the merged tier is premium, so a free account reads "free
        // (unconfirmed)", while one confirmed by auth and billing reads "premium (confirmed) ·
        // premium according to auth, billing".
        val why = when {
            merged != Tier.Premium -> null
            holders.isEmpty() -> "no witness reads premium now"
            holders == listOf("the ticket") -> "premium on the ticket alone"
            else -> "premium according to ${holders.joinToString(", ")}"
        }
        val head = tierLabel(merged) + if (mergedConfirmed) " (confirmed)" else " (unconfirmed)"
        return listOfNotNull(head, why).joinToString(" · ")
    }

    fun authLabel(): String = auth?.let { "${tierLabel(it)} (answered)" }
        ?: "no answer in this process (reads free until one lands)"

    fun billingLabel(): String = when {
        scoped -> "not applicable (a paired device's session cannot read billing)"
        premiumActive == null -> "premium active not asked (no answer in this process)"
        else -> {
            val row = billingRow?.let { billingRowFacts(it, nowSeconds) }.orEmpty()
            (listOf("premium active ${yesNo(premiumActive)}") + row).joinToString(" · ")
        }
    }

    fun ticketLabel(): String {
        val held = ticket ?: return "no ticket held"
        // Each answered witness is compared with the expiry-adjusted ticket tier, so an expired
        // premium ticket contradicts a premium auth answer.
        val contradicts = listOfNotNull(
            "auth".takeIf { auth != null && (auth == Tier.Premium) != ticketPremium },
            "billing".takeIf { billing != null && billing != ticketPremium },
        )
        val disagreement = when {
            server == ServerReading.NO_ANSWER -> "no server answer to compare it with"
            contradicts.isEmpty() -> null
            else -> "out of step with the account (${contradicts.joinToString(" and ")})"
        }
        val expiry = when {
            !ticketExpired -> null
            held.isPremium -> "expired, so the app counts it as free"
            else -> "expired"
        }
        // The leading tier comes from isPremium alone; the expiry part explains when that tier is
        // not counted.
        val countedAs = if (held.isPremium) Tier.Premium else Tier.Free
        return listOfNotNull(
            tierLabel(countedAs),
            "expires ${utcWhen(held.expiresAtEpochSeconds, nowSeconds)}",
            expiry,
            disagreement,
        ).joinToString(" · ")
    }

    /**
     * Zero locked items give no note; for 3 under a FREE reading the note is "3 locked, as for any
     * free account".
     */
    fun lockNote(locked: Int): String? = when {
        locked == 0 -> null
        server == ServerReading.FREE -> "$locked locked, as for any free account"
        server == ServerReading.PREMIUM -> "$locked locked although the server reads the account as premium"
        server == ServerReading.SPLIT -> "$locked locked while auth and billing disagree on the tier"
        else -> "$locked locked (no server answer on the tier yet)"
    }
}
