package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPlan

/**
 * The pricing-catalog visibility policy.
 *
 * Keeps the single cheapest plan of each period window, plus the plan whose id
 * is [keepId]. Lists with fewer than two plans are returned unchanged.
 */
internal fun visiblePlans(plans: List<BillingPlan>, keepId: String?): List<BillingPlan> {
    if (plans.size < 2) return plans
    // Price ties keep the plan listed first in its window. groupBy never yields an empty window,
    // so mapNotNull drops nothing.
    val cheapestIds =
        plans.groupBy { periodWindowKey(it.periodDays) }
            .values
            .mapNotNull { window -> window.minByOrNull { it.price.amountMinor } }
            .mapTo(mutableSetOf()) { it.id }
    // Filtering the input keeps its order. A keepId plan that is not the cheapest shows beside its
    // window's cheapest.
    return plans.filter { it.id in cheapestIds || it.id == keepId }
}

/**
 * The period-window key: plans in the same window compete. Periods outside the
 * known monthly, semiannual and yearly ranges get a key of their own per day count.
 */
private fun periodWindowKey(periodDays: Int): String =
    when (periodDays) {
        in MONTHLY_PERIOD_DAYS -> "monthly"
        in SEMIANNUAL_PERIOD_DAYS -> "semiannual"
        in YEARLY_PERIOD_DAYS -> "yearly"
        else -> "days:$periodDays"
    }
