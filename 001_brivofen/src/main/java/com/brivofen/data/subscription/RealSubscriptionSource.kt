package com.brivofen.data.subscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The tier merged from three witnesses: the auth answer (counted only once confirmed), billing's
 * premium-active reading (null until billing answered) and the held entitlement ticket (premium
 * only while unexpired). Any witness reading premium makes the tier premium; it is confirmed
 * once auth or billing has answered.
 */
class RealSubscriptionSource(
    authTier: Flow<Tier>,
    authTierConfirmed: Flow<Boolean>,
    premiumActive: Flow<Boolean?>,
    ticketPremium: Flow<Boolean>,
    scope: CoroutineScope,
) : SubscriptionSource {
    private val merged: StateFlow<Pair<Tier, Boolean>> =
        combine(authTier, authTierConfirmed, premiumActive, ticketPremium) { auth, authConfirmed, billing, ticket ->
            val authPremium = authConfirmed && auth is Tier.Premium
            val tier = if (authPremium || billing == true || ticket) Tier.Premium else Tier.Free
            tier to (authConfirmed || billing != null)
        }.stateIn(scope, SharingStarted.Eagerly, Tier.Free to false)

    override val tier: StateFlow<Tier> = merged.mapState(scope) { it.first }
    override val tierConfirmed: StateFlow<Boolean> = merged.mapState(scope) { it.second }
}

private fun <T, R> StateFlow<T>.mapState(scope: CoroutineScope, transform: (T) -> R): StateFlow<R> =
    map(transform).stateIn(scope, SharingStarted.Eagerly, transform(value))
