package com.brivofen.ui.products

import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.devices.DevicesMeta
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * Products and billing state shown on the products screen.
 */
data class ProductsBillingModel(
    /** Owner tier. */
    val tier: Tier,
    /** Whether a signed-in user can read the owner-scoped billing status. */
    val canReadBilling: Boolean,
    /** Whether a website checkout hand-off is available. */
    val webCheckoutAvailable: Boolean,
    /** Owner billing-status state. */
    val state: BillingUiState,
    /** Current purchase state. */
    val purchase: PurchaseState,
    /** Device quota and devices; null when unknown. */
    val devices: DevicesMeta?,
    val whitelistQuota: WhitelistQuota? = null,
    val externalPaymentsAvailable: Boolean = false,
    val purchaseSource: PurchaseSource = PurchaseSource.EXTERNAL,
    val storeManagement: StoreManagement = StoreManagement.ManagedElsewhere,
    val storeSuspended: Boolean = false,
)
