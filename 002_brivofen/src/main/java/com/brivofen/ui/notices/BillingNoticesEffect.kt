package com.brivofen.ui.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionReminderPolicy
import com.brivofen.ui.di.LocalUiGraph

/**
 * Binds the [InAppNoticeCenter] to billing signals:
 *
 *  * **Payment success** — when [com.brivofen.data.billing.BillingRepository.purchaseState]
 *    reaches [PurchaseState.Activated] and the activation notice has not been
 *    consumed yet, show the "payment successful" popup unless a billing surface
 *    is already visible.
 *  * **Expiry reminders** — while signed in, read the subscription info and show
 *    the due reminder chosen by [SubscriptionReminderPolicy], recording it in the
 *    reminder store so it is not shown again.
 */
@Composable
fun BillingNoticesEffect(
    center: InAppNoticeCenter,
    isLoggedIn: Boolean,
) {
    val graph = LocalUiGraph.current

    // Payment-success popup.
    LaunchedEffect(center, graph) {
        // Keyed only on center and graph, so collection continues across sign-in changes.
        graph.billingRepository.purchaseState.collect { state ->
            if (state != PurchaseState.Activated) return@collect
            // Claim the notice; false when the activation was already consumed.
            if (!graph.billingRepository.consumeActivationNotice()) return@collect
            // A visible billing surface handles the activation itself.
            if (center.hasVisibleBillingSurface) return@collect
            // Store purchases skip the subscription lookup.
            val storePurchase =
                graph.billingRepository.purchaseSource.value == PurchaseSource.STORE
            // The notice is consumed before the surface check, so an activation seen while a
            // billing surface is visible never gets this popup later.
            center.show(activationNotice(graph.billingRepository, storePurchase))
        }
    }

    // Expiry reminders, plus cleanup of billing notices on sign-out.
    LaunchedEffect(center, graph, isLoggedIn) {
        // This effect restarts whenever isLoggedIn changes, so sign-out dismisses billing notices
        // at once.
        if (!isLoggedIn) {
            // Billing notices must not outlive the session they describe.
            center.dismissIf {
                it is InAppNotice.PaymentSuccess || it is InAppNotice.SubscriptionExpiry
            }
            return@LaunchedEffect
        }
        val subscription =
            graph.billingRepository.getSubscription().getOrNull()?.subscription
                ?: return@LaunchedEffect
        // Subscriptions tied to a store get no reminders.
        if (subscription.store != null) return@LaunchedEffect
        // Reminder history is keyed by the period end, so each billing period keeps its own record
        // of shown thresholds.
        val periodEnd = subscription.currentPeriodEndEpochSeconds
        val due =
            SubscriptionReminderPolicy.dueThreshold(
                subscription = subscription,
                lastShown = graph.subscriptionReminderStore.lastShownThreshold(periodEnd),
            )
                ?: return@LaunchedEffect
        // Recorded before showing: if the effect is cancelled between the two calls, the reminder
        // is skipped rather than shown twice.
        graph.subscriptionReminderStore.markShown(periodEnd, due)
        center.show(InAppNotice.SubscriptionExpiry(threshold = due))
    }
}

/**
 * Builds the payment-success notice from the current SubscriptionInfo. Every
 * failure degrades to "no date".
 */
internal suspend fun activationNotice(
    repository: BillingRepository,
    storePurchase: Boolean,
): InAppNotice {
    if (storePurchase) return InAppNotice.PaymentSuccess(premiumUntilEpochSeconds = null)
    val premiumUntil =
        repository.getSubscription().getOrNull()?.subscription
            ?.takeIf { it.store == null }
            ?.premiumUntilEpochSeconds
            ?.takeIf { it > 0 }
    return InAppNotice.PaymentSuccess(premiumUntilEpochSeconds = premiumUntil)
}
