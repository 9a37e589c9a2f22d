package com.brivofen.ui.navigation

/**
 * Actions the connect-refusal outcomes can offer, grouped into one context object rather than
 * one lambda per action.
 */
data class ConnectRefusalActions(
    /** Opens the devices screen. */
    val onManageDevices: () -> Unit,
    /** Opens the plan picker; `null` when none is available. */
    val onBuyPremium: (() -> Unit)?,
    /** Opens the plans page; `null` when not offered. */
    val onViewPlans: (() -> Unit)?,
    /** Shows the ordinary (non-whitelist) servers; `null` when not offered. */
    val onOpenOrdinaryServers: (() -> Unit)? = null,
    /** Opens the whitelist-traffic top-up; `null` when not offered. */
    val onBuyWhitelistTraffic: (() -> Unit)? = null,
)
