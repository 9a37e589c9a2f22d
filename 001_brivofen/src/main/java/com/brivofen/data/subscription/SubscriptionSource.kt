package com.brivofen.data.subscription

import com.brivofen.data.whitelist.WhitelistTierSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The account's tier as the app acts on it. [tier] reads [Tier.Free] until some witness answers;
 * [tierConfirmed] tells whether a server answer stands behind it.
 */
interface SubscriptionSource : WhitelistTierSource {
    override val tier: StateFlow<Tier>
    override val tierConfirmed: StateFlow<Boolean>

    /** A source that is always, and confirmedly, free. */
    object FreeOnly : SubscriptionSource {
        override val tier: StateFlow<Tier> = MutableStateFlow<Tier>(Tier.Free).asStateFlow()
        override val tierConfirmed: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()
    }
}

/** The tier is free and a server answer confirms it. */
val SubscriptionSource.freeConfirmed: Boolean get() = tier.value is Tier.Free && tierConfirmed.value

/** [freeConfirmed] as a flow. */
fun SubscriptionSource.freeConfirmedFlow(): Flow<Boolean> =
    combine(tier, tierConfirmed) { tier, confirmed -> tier is Tier.Free && confirmed }.distinctUntilChanged()
