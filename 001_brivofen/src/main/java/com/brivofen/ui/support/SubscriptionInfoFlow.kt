package com.brivofen.ui.support

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reduces each [SubscriptionSnapshot] to just its [BillingSubscription],
 * or null when the snapshot or its info is missing.
 */
internal class SubscriptionInfoFlow(
    private val source: Flow<SubscriptionSnapshot?>
) : Flow<BillingSubscription?> {
    override suspend fun collect(collector: FlowCollector<BillingSubscription?>) {
        // Emits once per snapshot, null included, so a missing snapshot or info replaces the
        // previous subscription downstream.
        source.collect { snapshot -> collector.emit(snapshot?.info?.subscription) }
    }
}
