package com.brivofen.ui.products

// Host-supplied hooks and flags for the products screen.
data class ProductsHooks(
    val webCheckoutAvailable: Boolean = false,
    val canReadBilling: Boolean = false,
    val onOpenDevices: (() -> Unit)? = null,
    val onSignIn: (() -> Unit)? = null,
    val onInviteFriend: (() -> Unit)? = null,
)
