/*
 * Watches the tier and its confirmed flag as one pair and logs only when the pair changes. Each
 * entry also carries the subscription end, read at the moment of logging.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/** Logs each change of the merged tier, noting the previously confirmed tier when it flips. */
internal suspend fun recordTierEdges(graph: UiGraph) {
    // Holds the last tier seen while confirmed. Any unconfirmed pair resets it to null.
    var confirmedTier: Tier? = null
    combine(
        graph.subscriptionSource.tier,
        graph.subscriptionSource.tierConfirmed,
    ) { tier, confirmed ->
        tier to confirmed
    }
        .distinctUntilChanged()
        .collect { (tier, confirmed) ->
            val fields = linkedMapOf(
                "tier" to tierLabel(tier),
                "confirmed" to confirmed.toString(),
            )
            val before = confirmedTier
            // "was" appears only when a confirmed tier differs from the previous confirmed one.
            if (confirmed && before != null && before != tier) {
                fields["was"] = tierLabel(before)
            }
            confirmedTier = confirmed.takeIf { it }?.let { tier }
            // "unknown" when any link in the billing chain is null.
            fields["until"] = graph.billingRepository.subscription.value?.info?.subscription?.premiumUntilEpochSeconds
                ?.let { subscriptionEndDate(it) } ?: "unknown"
            DiagnosticLog.info(DiagnosticCategory.SUBSCRIPTION, "Tier", fields)
        }
}
