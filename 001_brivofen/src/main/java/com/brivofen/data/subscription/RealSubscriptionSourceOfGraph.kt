package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.workingset.EntitlementTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** [RealSubscriptionSource] over auth's answer, billing's reading and the working set's ticket. */
fun RealSubscriptionSource(
    authState: AuthRepository,
    productSource: BillingRepository,
    subscriptions: StateFlow<EntitlementTicket?>,
    scope: CoroutineScope,
): RealSubscriptionSource = RealSubscriptionSource(
    authTier = authState.tier,
    authTierConfirmed = authState.tierConfirmed,
    premiumActive = productSource.premiumActive,
    ticketPremium = subscriptions.map { ticket ->
        ticket != null && ticket.isPremium && !ticket.isExpiredAt(System.currentTimeMillis() / 1000)
    },
    scope = scope,
)
