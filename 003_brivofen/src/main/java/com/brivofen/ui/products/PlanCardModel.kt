package com.brivofen.ui.products

/**
 * The fields a [PaywallPlanCard] shows for one plan, price included.
 *
 * [perMonthAmount] is left null by [playPaywallCards].
 */
data class PlanCardModel(
    val id: String,
    val periodDays: Int,
    val price: String?,
    val perMonthAmount: String?,
    val savingsPercent: Int?,
    val intro: PlanCardIntro? = null,
)
