/*
 * Maps each billing subscription from the source flow to a five-field ordered text summary and
 * emits it downstream, one map per upstream value.
 */
package com.brivofen.ui.support

import com.brivofen.data.billing.BillingSubscription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionSummaryFlow(
    private val source: Flow<BillingSubscription>
) : Flow<LinkedHashMap<String, String>> {

    override suspend fun collect(collector: FlowCollector<LinkedHashMap<String, String>>) {
        // renews is true only with auto-renew on and no cancellation at period end, so autoRenew
        // true with cancelAtPeriodEnd true yields "false".
        source.collect { subscription ->
            val fields = linkedMapOf(
                "status" to subscription.status,
                "plan" to subscription.planName,
                "active" to subscription.isPremiumActive().toString(),
                "until" to subscriptionEndDate(subscription.premiumUntilEpochSeconds),
                "renews" to (subscription.autoRenew && !subscription.cancelAtPeriodEnd).toString()
            )
            collector.emit(fields)
        }
    }
}
