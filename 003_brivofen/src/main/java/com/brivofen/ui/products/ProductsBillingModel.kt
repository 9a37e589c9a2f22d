package com.brivofen.ui.products

import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.devices.DevicesMeta
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * Everything the Subscription screen needs about the billing/entitlement
 * world, handed over as a single value.
 */
data class ProductsBillingModel(
    /** The user's current entitlement. */
    val tier: Tier,
    /** Whether this build can read billing state. */
    val canReadBilling: Boolean,
    /** Whether this build has a working web checkout. */
    val webCheckoutAvailable: Boolean,
    val state: BillingUiState,
    val purchase: PurchaseState,
    val devices: DevicesMeta?,
    val whitelistQuota: WhitelistQuota? = null,
    val whitelistPackWaitingBytes: Long = 0L,
    /** Whether this build/platform can redeem a purchase bought elsewhere. */
    val externalPaymentsAvailable: Boolean = false,
    /** Where the current entitlement came from. */
    val purchaseSource: PurchaseSource = PurchaseSource.EXTERNAL,
    /** Which subscription platform is authoritative for this user. */
    val storeManagement: StoreManagement = StoreManagement.ManagedElsewhere,
    /** True when the store subscription is suspended. */
    val storeSuspended: Boolean = false,
    /** Which store the app binary runs on, or null when none. */
    val hostStore: StoreProvider? = null,
)
