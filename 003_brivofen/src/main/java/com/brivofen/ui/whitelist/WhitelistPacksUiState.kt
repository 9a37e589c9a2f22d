/*
 * Holds whitelist-pack UI state: an optional picker pack id and the unavailable payment options,
 * both empty by default.
 */
package com.brivofen.ui.whitelist

import com.brivofen.data.billing.PaymentOption

data class WhitelistPacksUiState(
    val pickerPackId: String? = null,
    /** Payment options that are currently unavailable; empty by default. */
    val unavailablePaymentOptions: Set<PaymentOption> = emptySet(),
)
