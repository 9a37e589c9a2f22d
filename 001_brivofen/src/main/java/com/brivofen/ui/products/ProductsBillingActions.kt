package com.brivofen.ui.products

// Host-provided click actions for the membership card body.
class ProductsBillingActions(
    val viewModel: BillingViewModel,
    val onOpenPaywall: () -> Unit,
    val onOpenDevices: (() -> Unit)?,
    val onSignIn: (() -> Unit)?,
    val onInviteFriend: (() -> Unit)? = null,
)
