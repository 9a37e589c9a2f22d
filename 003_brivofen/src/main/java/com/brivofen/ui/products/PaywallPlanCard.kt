/*
 * Turns billing plans into paywall card models with formatted prices, per-month prices and savings
 * against a monthly baseline. externalPlanCards picks the cheapest monthly-period plan. For each
 * plan, savingsPercent then screens out the baseline itself, unknown month counts and mismatched
 * currencies before savingsPercentOf does the integer arithmetic. introDiscountPercentOf computes
 * an intro offer's discount the same integer way, and shortPeriodLabel maps a day count to a
 * localized label.
 */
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

private const val PERCENT_MAX = 100

/** Maps raw plans to cards: prices are formatted here; the cheapest monthly plan is the savings baseline. */
fun externalPlanCards(plans: List<BillingPlan>): List<PlanCardModel> {
    // The baseline is the cheapest monthly-period plan by minor amount. When there is none it is
    // null, which makes every card's savings null.
    val monthly = plans
        .filter { it.periodDays in MONTHLY_PERIOD_DAYS }
        .minByOrNull { it.price.amountMinor }
    return plans.map { plan ->
        val price = plan.price.takeIf { it.isSpecified() }
        // Only plans longer than one month show a per-month price.
        val months = plan.periodMonths?.takeIf { it > 1 }
        PlanCardModel(
            id = plan.id,
            periodDays = plan.periodDays,
            price = price?.let { formatMinorAmount(it.currency, it.amountMinor) },
            perMonthAmount = if (price != null && months != null) {
                // Integer division truncates, so 5999 over 12 months gives 499.
                formatMinorAmount(price.currency, price.amountMinor / months)
            } else {
                null
            },
            savingsPercent = savingsPercent(plan, monthly),
        )
    }
}

/** Saving of spending this much per [months] versus the monthly plan, as a whole percent. Computed in integers. */
internal fun savingsPercentOf(periodAmount: Long, monthlyAmount: Long, months: Int): Int? {
    // Example: 5999 for 12 months against 999 monthly gives a total of 11988, and (11988 − 5999) ×
    // 100 / 11988 = 49, truncated from 49.96.
    val monthlyTotal = monthlyAmount * months
    // Integer cents: (a-b)/a == (a*100 - b*100)/(a*100) — multiply to keep a fractional result.
    val percent = if (monthlyTotal > 0 && periodAmount > 0 && periodAmount < monthlyTotal) {
        ((monthlyTotal - periodAmount) * PERCENT_MAX / monthlyTotal).toInt()
    } else {
        0
    }
    // Equal, pricier or nonpositive amounts give 0, which is returned as null.
    return percent.takeIf { it > 0 }
}

/**
 * Introductory discount as a whole percent vs the regular price, rounded up and
 * clamped so a real discount never totals 100%. Null without a genuine cheaper intro offer.
 */
internal fun introDiscountPercentOf(introAmount: Long, regularAmount: Long): Int? {
    val percent = if (regularAmount > 0 && introAmount in 1..<regularAmount) {
        (((200 * (regularAmount - introAmount)) + regularAmount - 1) / (2 * regularAmount)).toInt()
    } else {
        0
    }
    // The clamp matters when the intro price is tiny: regular 1000 and intro 1 compute 100, which
    // is shown as 99.
    return percent.coerceAtMost(99).takeIf { it > 0 }
}

/** Saving versus the monthly plan, for a plan priced in the same currency; null otherwise or when not cheaper. */
fun savingsPercent(plan: BillingPlan, monthly: BillingPlan?): Int? {
    val over = plan.periodMonths
    return if (monthly == null || plan.id == monthly.id || over == null ||
        !plan.price.currency.equals(monthly.price.currency, ignoreCase = true)
    ) null else savingsPercentOf(plan.price.amountMinor, monthly.price.amountMinor, over)
}

/** Short label for a billing period: month, half-year, year, or a plural day count. */
@Composable
internal fun shortPeriodLabel(periodDays: Int): String = when (periodDays) {
    in MONTHLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_month)
    in SEMIANNUAL_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_semiannual)
    in YEARLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_year)
    else -> pluralStringResource(Res.plurals.billing_period_days, periodDays, periodDays)
}
