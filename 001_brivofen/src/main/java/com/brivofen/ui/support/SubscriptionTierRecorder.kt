/*
 * Logs the subscription tier and its confirmation flag together as one entry, skipping updates
 * that leave both labelled values the same.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Records the subscription tier together with its confirmation flag, once per
 * distinct combination.
 */
internal suspend fun subscriptionTierRecorder(graph: UiGraph) {
    val tiers = combine(
        graph.subscriptionSource.tier,
        graph.subscriptionSource.tierConfirmed,
    ) { tier, confirmed -> linkedMapOf("tier" to tierLabel(tier), "confirmed" to confirmed.toString()) }
    // distinctUntilChanged compares the maps by content, so the same tier label and flag pair is
    // not logged twice in a row.
    tiers.distinctUntilChanged().collect { fields ->
        DiagnosticLog.info(DiagnosticCategory.SUBSCRIPTION, "Tier", fields)
    }
}
