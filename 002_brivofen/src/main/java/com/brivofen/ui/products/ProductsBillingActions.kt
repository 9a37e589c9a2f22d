package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreBilling

/**
 * Everything the Products screen needs to run the payment flows. [onOpenPaywall] opens the paywall,
 * [onOpenDevices] reaches the Devices screen and [onSignIn] starts sign-in. [storeBilling] is the
 * Play store billing, if any.
 */
class ProductsBillingActions(
    val viewModel: BillingViewModel,
    val onOpenPaywall: () -> Unit,
    val onOpenDevices: (() -> Unit)?,
    val onSignIn: (() -> Unit)?,
    /** Opens the referral invite. */
    val onInviteFriend: (() -> Unit)? = null,
    val storeBilling: StoreBilling? = null,
)
