/*
 * Drives a crypto checkout through BillingStandIn and checks that a paid redirect activates a
 * twelve-month subscription with PAYMENT origin. RealSubscriptionSource then has to report
 * Premium. The auth tier stays Free and unconfirmed and the ticket flag stays false, so only the
 * repository's premiumActive flow can raise the tier.
 */
package com.brivofen.data.subscription

import com.brivofen.data.billing.BillingStandIn
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionOrigin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PaidSubscriptionTest {

    @Test
    fun `a paid checkout makes the subscription premium`() = BillingStandIn.run {
        val source = RealSubscriptionSource(
            authTier = MutableStateFlow(Tier.Free),
            authTierConfirmed = MutableStateFlow(false),
            premiumActive = repository.premiumActive,
            ticketPremium = MutableStateFlow(false),
            scope = scope,
        )
        repository.getSubscription().getOrThrow()
        // The first subscription fetch has to confirm the tier before the Free check below means
        // anything.
        withTimeout(60_000) { source.tierConfirmed.first { it } }
        assertEquals(Tier.Free, source.tier.value)

        repository.checkout("plus_12m", "buyer@example.com", PaymentOption.CRYPTO).getOrThrow()
        // The checkout is marked paid before the redirect is reported, so the redirect can lead to
        // Activated.
        markPendingCheckoutPaid()
        repository.onPaymentRedirect(paidSuccessfully = true)
        withTimeout(60_000) { repository.purchaseState.first { it == PurchaseState.Activated } }

        val subscription = repository.subscription.value?.info?.subscription!!
        assertTrue(subscription.isPremiumActive)
        assertEquals(SubscriptionOrigin.PAYMENT, subscription.origin)
        // Accepts either 364 or 365 days remaining for the twelve-month plan.
        assertTrue(subscription.daysRemaining in 364..365)
        withTimeout(60_000) { source.tier.first { it == Tier.Premium } }
    }
}
