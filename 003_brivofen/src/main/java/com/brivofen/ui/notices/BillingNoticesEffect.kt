/*
 * Turns billing and web-checkout state into in-app notices on a shared InAppNoticeCenter.
 * BillingNoticesEffect runs two effects: one watches purchase state and builds success notices
 * through activationNotice, and the other, keyed on login, either clears billing notices or shows
 * one due expiry reminder. WebCheckoutNoticesEffect reads per-kind checkout phases, turns each
 * activation into a notice from webArrivalNotice, and keeps a single checking indicator in step
 * with both phases.
 */
package com.brivofen.ui.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionReminderPolicy
import com.brivofen.data.billing.appstore.AppStoreWebCheckoutPhase
import com.brivofen.data.billing.appstore.WebCheckoutKind
import com.brivofen.ui.di.LocalUiGraph
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Hoists billing outcomes into the notice center.
 *
 * Collects [BillingRepository.purchaseState] for the lifetime of the host and turns
 * activations seen while no billing surface is shown into [InAppNotice.PaymentSuccess]
 * notices via [activationNotice].
 *
 * While logged in, shows at most one [InAppNotice.SubscriptionExpiry] per due reminder
 * threshold of the current billing period; on logout, payment success and expiry
 * notices are dismissed.
 */
@Composable
fun BillingNoticesEffect(
    center: InAppNoticeCenter,
    isLoggedIn: Boolean,
) {
    val graph = LocalUiGraph.current
    // Keyed on center and graph only, so this collection keeps running across login changes and
    // restarts only when either key changes.
    LaunchedEffect(center, graph) {
        graph.billingRepository.purchaseState.collect { state ->
            // A visible billing surface shows the activation itself.
            if (state is PurchaseState.PremiumActive && !center.hasVisibleBillingSurface) {
                // activationNotice can suspend on a subscription fetch, and collect handles
                // emissions one at a time, so the next state waits until this notice is shown.
                center.show(activationNotice(graph.billingRepository, state.storePurchase))
            }
        }
    }
    // At most one expiry reminder per threshold and billing period.
    LaunchedEffect(center, graph, isLoggedIn) {
        // Because isLoggedIn is a key, each login or logout cancels the previous run and starts
        // this block again from the top.
        if (!isLoggedIn) {
            center.dismissIf {
                it is InAppNotice.PaymentSuccess || it is InAppNotice.SubscriptionExpiry
            }
            return@LaunchedEffect
        }
        // A failed fetch or an absent subscription ends the run quietly; there is no retry until
        // one of the keys changes.
        val subscription = graph.billingRepository.getSubscription().getOrNull()?.subscription
            ?: return@LaunchedEffect
        // Reminders are only shown for subscriptions not billed through a store.
        if (subscription.store != null) return@LaunchedEffect
        val periodEnd = subscription.currentPeriodEndEpochSeconds
        // Keying the record by period end means a renewed period with a new end starts with a
        // fresh lastShown.
        val lastShown = graph.subscriptionReminderStore.lastShownThreshold(periodEnd)
        val due = SubscriptionReminderPolicy.dueThreshold(subscription, lastShown)
            ?: return@LaunchedEffect
        // The threshold is recorded before the notice is shown, so a later run for the same period
        // end receives it as lastShown.
        graph.subscriptionReminderStore.markShown(periodEnd, due)
        center.show(InAppNotice.SubscriptionExpiry(due))
    }
}

/**
 * Success notice for an activation. A store purchase gets no expiry date; otherwise the
 * subscription is fetched to find one.
 */
private suspend fun activationNotice(
    repository: BillingRepository,
    storePurchase: Boolean,
): InAppNotice {
    // A store purchase returns at once, with no subscription lookup.
    if (storePurchase) return InAppNotice.PaymentSuccess(activeUntilEpochSeconds = null, true)
    val subscription = repository.getSubscription().getOrNull()?.subscription
    // Only a subscription not billed through a store, with a positive expiry, shows an
    // expiry date on the success card.
    val expiresAtEpochSeconds = subscription
        ?.takeIf { it.store == null }
        ?.premiumUntilEpochSeconds?.takeIf { it > 0L }
    // For example, a non-store subscription with premiumUntilEpochSeconds of 0 gets a null expiry
    // here.
    return InAppNotice.PaymentSuccess(activeUntilEpochSeconds = expiresAtEpochSeconds)
}

/**
 * Hoists App Store web-checkout outcomes into the in-app notice center.
 *
 * When a [WebCheckoutKind] reaches [AppStoreWebCheckoutPhase.Activated], the activation
 * is consumed and the matching success notice is shown. [InAppNotice.PaymentChecking] is
 * shown while any kind is in [AppStoreWebCheckoutPhase.Checking] and dismissed otherwise.
 * Nothing is done when no web checkout is available.
 */
@Composable
fun WebCheckoutNoticesEffect(center: InAppNoticeCenter) {
    val webCheckout = LocalUiGraph.current.webCheckout
    LaunchedEffect(center, webCheckout) {
        // With no web checkout the effect ends at once, and the finally block below is never
        // entered.
        val checkout = webCheckout ?: return@LaunchedEffect
        try {
            // coroutineScope stays suspended until every launched collector and the combine
            // collector finish, so the finally block runs only when all of them end or are
            // cancelled.
            coroutineScope {
                // Each kind's activation is collected in its own coroutine.
                WebCheckoutKind.entries.forEach { kind ->
                    launch {
                        checkout.phaseOf(kind).collect { phase ->
                            if (phase == AppStoreWebCheckoutPhase.Activated) {
                                checkout.consumeActivation(kind)
                                // Only PaymentChecking is dismissed, so no other notice
                                // is cleared here.
                                center.dismissIf { it == InAppNotice.PaymentChecking }
                                center.show(webArrivalNotice(kind))
                            }
                        }
                    }
                }
                // PaymentChecking is shown while either kind is checking; consecutive
                // duplicates are dropped so the indicator does not flicker.
                combine(
                    checkout.phaseOf(WebCheckoutKind.SUBSCRIPTION),
                    checkout.phaseOf(WebCheckoutKind.WHITELIST_TRAFFIC),
                ) { subscription, topup ->
                    subscription == AppStoreWebCheckoutPhase.Checking ||
                        topup == AppStoreWebCheckoutPhase.Checking
                }.distinctUntilChanged().collect { pending ->
                    if (pending) {
                        center.show(InAppNotice.PaymentChecking)
                    } else {
                        center.dismissIf { it == InAppNotice.PaymentChecking }
                    }
                }
            }
        } finally {
            // Release the indicator when the collectors stop or are cancelled.
            center.dismissIf { it == InAppNotice.PaymentChecking }
        }
    }
}

// Exhaustive on purpose: a new WebCheckoutKind must fail to compile here until it has
// a notice.
private fun webArrivalNotice(kind: WebCheckoutKind): InAppNotice = when (kind) {
    // Web arrivals never carry an expiry date, unlike the activationNotice path.
    WebCheckoutKind.SUBSCRIPTION -> InAppNotice.PaymentSuccess(
        activeUntilEpochSeconds = null,
        onWebsite = true,
    )
    WebCheckoutKind.WHITELIST_TRAFFIC -> InAppNotice.PaymentSuccess(
        activeUntilEpochSeconds = null,
        whitelistTraffic = true,
    )
}
