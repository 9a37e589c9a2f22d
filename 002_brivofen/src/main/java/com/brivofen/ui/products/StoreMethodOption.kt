/*
 * Pairs a paywall offer and trial flag (default false) with a pick callback.
 */
package com.brivofen.ui.products

data class StoreMethodOption(
    val offering: PlayPaywallOffer,
    val trialRunning: Boolean = false,
    val onPick: () -> Unit,
)
