/*
 * Turns billing state into in-app notices through two independent effects that share the notice
 * center. The first listens to purchase state for the whole composition and shows a
 * payment-success notice when an activation arrives. The second restarts whenever the login flag
 * changes. On logout it clears payment and expiry notices. Otherwise it shows at most one
 * subscription-expiry reminder for each threshold that comes due.
 */
package com.brivofen.ui.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionReminderPolicy
import com.brivofen.ui.di.LocalUiGraph

@Composable
internal fun BillingNoticesEffect(
    center: InAppNoticeCenter,
    isLoggedIn: Boolean,
) {
    val graph = LocalUiGraph.current

    // Asynchronous activation — shows the success notice once per activation, and only when
    // no billing surface is already visible.
    LaunchedEffect(center, graph) {
        graph.billingRepository.purchaseState.collect { state ->
            if (state != PurchaseState.Activated) return@collect
            // The activation notice is consumed before the visibility check, so if a billing
            // surface is already showing, that notice is dropped rather than deferred.
            if (!graph.billingRepository.consumeActivationNotice()) return@collect
            if (center.hasVisibleBillingSurface) return@collect
            center.show(activationNotice(graph.billingRepository))
        }
    }

    // Keying on isLoggedIn cancels and reruns this block on every login change.
    LaunchedEffect(center, graph, isLoggedIn) {
        if (!isLoggedIn) {
            center.dismissIf { it is InAppNotice.PaymentSuccess || it is InAppNotice.SubscriptionExpiry }
            return@LaunchedEffect
        }

        // A failed fetch or a missing subscription silently skips the reminder.
        val snapshot = graph.billingRepository.getSubscription().getOrNull() ?: return@LaunchedEffect
        val subscription = snapshot.subscription ?: return@LaunchedEffect
        val periodEnd = subscription.currentPeriodEndEpochSeconds
        // Reminder history is keyed by period end, so a renewed period starts with no recorded
        // threshold.
        val lastShown = graph.subscriptionReminderStore.lastShownThreshold(periodEnd)
        val threshold = SubscriptionReminderPolicy.dueThreshold(subscription, lastShown)
            ?: return@LaunchedEffect

        // The threshold is recorded before the notice is shown, so a rerun of this effect will not
        // repeat the same reminder.
        graph.subscriptionReminderStore.markShown(periodEnd, threshold)
        center.show(InAppNotice.SubscriptionExpiry(threshold))
    }
}

/** Notice body for a freshly-activated payment, with the premium expiry when known. */
private suspend fun activationNotice(repository: BillingRepository): InAppNotice {
    val subscription = repository.getSubscription().getOrNull()?.subscription
    // A zero or negative timestamp is treated as unknown, and the notice is built without an
    // expiry.
    val periodEnd = subscription?.premiumUntilEpochSeconds?.takeIf { it > 0 }
    return InAppNotice.PaymentSuccess(premiumUntilEpochSeconds = periodEnd)
}
