package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import com.brivofen.data.billing.BillingPlan
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_period_days
import com.brivofen.ui.resources.billing_period_short_month
import com.brivofen.ui.resources.billing_period_short_semiannual
import com.brivofen.ui.resources.billing_period_short_year
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The period-plan options as a segmented switch, ordered by period descending (longest first). */
@Composable
internal fun PaywallPlanOptions(
    cards: List<PlanCardModel>,
    selectedPlanId: String?,
    onSelect: (String) -> Unit,
) = PaywallPeriodSwitch(
    plans = cards.sortedByDescending { it.periodDays },
    selectedPlanId = selectedPlanId,
    onSelectPlan = onSelect,
)

/** The currently selected plan card, or null when nothing is chosen yet. */
internal fun selectedPlanCard(
    cards: List<PlanCardModel>,
    selectedPlanId: String?,
): PlanCardModel? = cards.firstOrNull { it.id == selectedPlanId }

/**
 * Cards for an external product's plans, one per plan. The savings are measured against the
 * cheapest plan whose period falls in [MONTHLY_PERIOD_DAYS]; without such a plan no card shows
 * savings. Returns an empty list when `plans` is empty.
 */
internal fun externalPlanCards(plans: List<BillingPlan>): List<PlanCardModel> {
    // Tied prices keep the first plan in list order. With no plan in the monthly range this is
    // null, and then no card shows savings.
    val base = plans.filter { it.periodDays in MONTHLY_PERIOD_DAYS }
        .minByOrNull { it.price.amountMinor }
    return plans.map { plan ->
        val price = plan.price.takeIf { it.isSpecified }
        // Null months leave this card without a per-month price, and savingsPercent also returns
        // null for it.
        val periodMonths = plan.periodMonths
            // Only multi-month plans get a per-month equivalent.
            ?.takeIf { it > 1 }
        PlanCardModel(
            id = plan.id,
            periodDays = plan.periodDays,
            priceRes = price?.let { formatMinorAmount(it.currency, it.amountMinor) },
            pricePer30DaysRes = price?.let { p ->
                periodMonths?.let {
                    // Integer division rounds down: 5999 minor units over 6 months shows 999 per
                    // month.
                    formatMinorAmount(p.currency, p.amountMinor / it)
                }
            },
            savingsPercent = savingsPercent(plan, base),
        )
    }
}

/**
 * The ‑N% a period card displays: how much cheaper a longer period is than the monthly plan's
 * rate. Null for the monthly plan itself, for a plan without a period in months, and for a card
 * measured against a *different* currency (mixed-currency ratios are meaningless, see
 * [savingsPercentOf]).
 */
internal fun savingsPercent(
    plan: BillingPlan,
    monthly: BillingPlan?,
): Int? {
    val months = plan.periodMonths
    // The base plan is matched by id, so it never shows savings against itself.
    if (monthly == null || plan.id == monthly.id || months == null) return null
    val sameCurrency = plan.price.currency.equals(monthly.price.currency, ignoreCase = true)
    // Currency codes are compared ignoring case, and on a mismatch the computed percentage is
    // discarded.
    return savingsPercentOf(plan.price.amountMinor, monthly.price.amountMinor, months).takeIf { sameCurrency }
}

/**
 * The savings of a period's price over the same period at the monthly rate, or null when there is
 * nothing to save (including a non-positive base — a 0-priced monthly plan must not flag every
 * longer plan as "100% off"). Callers must only compare amounts denominated in the *same*
 * currency.
 */
internal fun savingsPercentOf(
    periodAmount: Long,
    monthlyAmount: Long,
    months: Int,
): Int? {
    val baseAtPlan = monthlyAmount * months
    // Example: 6 months at 1000 is 6000, so a 5000 plan saves 1000*100/6000, truncated to 16. A
    // saving under 1% truncates to 0 and comes back as null like the excluded cases.
    val savings = if (baseAtPlan <= 0L || periodAmount <= 0L || periodAmount >= baseAtPlan) 0
        else ((baseAtPlan - periodAmount) * PERCENT_MAX / baseAtPlan).toInt()
    return savings.takeIf { it > 0 }
}

private const val PERCENT_MAX = 100

/** Short period text for a plan card (month / six months / year); any other period falls back to a day count. */
@Composable
internal fun shortPeriodLabel(periodDays: Int): String = when {
    // The first matching range wins, so a day count inside several ranges gets the earliest label.
    periodDays in MONTHLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_month)
    periodDays in SEMIANNUAL_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_semiannual)
    periodDays in YEARLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_year)
    else -> pluralStringResource(Res.plurals.billing_period_days, periodDays, periodDays)
}
