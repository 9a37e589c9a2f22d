package com.brivofen.ui.products

/**
 * Flags and optional callbacks for the products screen.
 */
data class ProductsHooks(
    /** Whether a website checkout hand-off is available. */
    val webCheckoutAvailable: Boolean = false,
    val externalPaymentsAvailable: Boolean = false,
    /** Whether a signed-in user can read the owner-scoped billing status. */
    val canReadBilling: Boolean = false,
    /** Opens the Devices management destination. */
    val onOpenDevices: (() -> Unit)? = null,
    /** Opens the sign-in flow. */
    val onSignIn: (() -> Unit)? = null,
    /** Opens Invite a Friend. */
    val onInviteFriend: (() -> Unit)? = null,
)
