/*
 * The three screens a paywall can show: a plan list, a suspended state, or a managed subscription
 * carrying billing and store records.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreSubscription

sealed interface PlayPaywallContent {
    data object Plans : PlayPaywallContent
    data object Suspended : PlayPaywallContent
    data class Managed(val subscription: BillingSubscription, val store: StoreSubscription) : PlayPaywallContent
}
