package com.brivofen.ui.products

import org.jetbrains.compose.resources.StringResource

/**
 * Intro offer line for a plan card: introductory price, then the renewal price.
 */
data class PlanCardIntro(
    /** Intro price, ready to render. */
    val price: String,
    /** Regular (renewal) price, ready to render. */
    val renewalPrice: String,
    /** Renewal descriptor resource; null when there is none. */
    val thenRes: StringResource?,
    /** Intro discount as a whole percent, or null. */
    val discountPercent: Int?,
    /** Free-trial length in days, if any. */
    val freeTrialDays: Int? = null,
)
