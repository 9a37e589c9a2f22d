package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreOffer

/** A purchasable Play offer: its base plan plus the plan length it buys. */
data class PlayPaywallOffer(val offer: StoreOffer, val period: PlayPaywallPeriod)
