/*
 * Groups what a profile banner needs about a store subscription: state, access flag, management
 * option, source store and action label resource.
 */
package com.brivofen.ui.profile

import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.ui.products.StoreManagement
import org.jetbrains.compose.resources.StringResource

/**
 * As a data class, two banner states with equal fields compare equal.
 */
data class StoreBannerState(
    val state: StoreSubscriptionState,
    val accessActive: Boolean,
    val management: StoreManagement,
    /** Магазин, с которого пришла подписка. */
    val provider: StoreProvider,
    val actionLabel: StringResource,
)
