package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription

/** What the overview block should depict, given auth + subscription state. */
sealed interface SubscriptionOverview {
    /** Nothing to show. */
    data object Hidden : SubscriptionOverview

    /** Show membership detail (status pill + Since/Price/Auto-renew/Devices rows). */
    data class Details(val subscription: BillingSubscription) : SubscriptionOverview

    /** A premium tier whose billing can't be read: a neutral prompt instead of detail. */
    data object SignedOut : SubscriptionOverview

    /**
     * The detail fetch failed for a premium user with no detail yet: a soft transient message
     * rather than a "buy Premium" pitch.
     */
    data object Unavailable : SubscriptionOverview

    /** A premium user whose detail is still loading (no error yet). */
    data object Loading : SubscriptionOverview
}
