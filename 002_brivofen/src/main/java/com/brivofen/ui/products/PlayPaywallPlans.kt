package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreUnavailableReason

/**
 * What the paywall's plan section shows: the plans, a spinner, or why the store cannot offer any.
 */
sealed interface PlayPaywallPlans {
    /** Prices or the subscription state are still loading. */
    data object Loading : PlayPaywallPlans

    /** The catalog offers nothing to buy; [reason] says why. */
    data class Unavailable(val reason: StoreUnavailableReason) : PlayPaywallPlans

    /** Published prices to pick from. */
    data object Ready : PlayPaywallPlans
}
