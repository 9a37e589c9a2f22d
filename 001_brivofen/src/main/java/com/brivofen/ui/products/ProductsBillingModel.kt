/*
 * Groups the tier, two availability flags, billing UI and purchase states, and optional devices
 * metadata for one billing view.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.devices.DevicesMeta
import com.brivofen.data.subscription.Tier

data class ProductsBillingModel(
    val tier: Tier,
    val canReadBilling: Boolean,
    val webCheckoutAvailable: Boolean,
    val state: BillingUiState,
    val purchase: PurchaseState,
    val devices: DevicesMeta?,
)
