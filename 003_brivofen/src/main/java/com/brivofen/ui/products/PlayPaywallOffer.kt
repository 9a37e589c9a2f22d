package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreIntroOffer
import com.brivofen.data.billing.googleplay.StoreOffer

/**
 * Play-оффер с распознанным периодом.
 *
 * [intro] — интро оффера, прошедшее проверку на показ, или null.
 */
data class PlayPaywallOffer(
    val offer: StoreOffer,
    val period: PlayPaywallPeriod,
    val intro: StoreIntroOffer? = null,
)
