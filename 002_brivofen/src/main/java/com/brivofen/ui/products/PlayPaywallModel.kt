package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreOffer
import com.brivofen.data.billing.googleplay.StoreUnavailableReason

/**
 * Pure builders for the Play paywall: which offers are purchasable, which paywall state is shown,
 * the plan cards to render, and the subscription box.
 */

private const val MONTHS_IN_HALF_YEAR = 6
private const val MONTHS_IN_YEAR = 12

/** ISO-8601 billing periods (upper-cased to match) that a Play base plan can carry, by length. */
private const val PERIOD_ONE_MONTH = "P1M"
private const val PERIOD_SIX_MONTHS = "P6M"
private const val PERIOD_ONE_YEAR = "P1Y"
private const val PERIOD_TWELVE_MONTHS = "P12M"

/**
 * The purchasable Play offers in [catalog]. Offers with a blank display price, a blank base-plan id
 * or an unknown billing period are dropped. One offer is kept per base plan.
 */
fun playPaywallOffers(catalog: StoreCatalog): List<PlayPaywallOffer> {
    // Any catalog that is not Ready yields no offers.
    val offers = (catalog as? StoreCatalog.Ready)?.offers.orEmpty()
    // distinctBy runs after the period check, so the first offer with a known period is kept for
    // each base plan.
    return offers
        .filter { it.formattedPrice.isNotBlank() && it.basePlanId.isNotBlank() }
        .mapNotNull { offer -> playPaywallPeriodOf(offer.billingPeriod)?.let { PlayPaywallOffer(offer, it) } }
        .distinctBy { it.offer.basePlanId }
}

/**
 * The state the paywall shows. While the subscription state or the catalog is still loading we stay
 * on the spinner, and when a loaded catalog yields no usable offers we report it as unavailable.
 * [subscriptionKnown] gates the whole thing on the subscription state being known.
 */
fun playPaywallPlans(
    catalog: StoreCatalog,
    offers: List<PlayPaywallOffer>,
    subscriptionKnown: Boolean,
): PlayPaywallPlans = when {
    // Order matters: an unknown subscription state keeps the spinner even when the catalog is
    // ready or unavailable, and a catalog's own unavailable reason wins over NO_PRODUCTS.
    !subscriptionKnown -> PlayPaywallPlans.Loading
    catalog is StoreCatalog.Loading -> PlayPaywallPlans.Loading
    catalog is StoreCatalog.Unavailable -> PlayPaywallPlans.Unavailable(catalog.reason)
    // A loaded catalog whose offers were all dropped by playPaywallOffers lands here.
    offers.isEmpty() -> PlayPaywallPlans.Unavailable(StoreUnavailableReason.NO_PRODUCTS)
    else -> PlayPaywallPlans.Ready
}

/**
 * The subscription box to show. Only a [subscription] row with a store subscription gets the managed
 * box; otherwise a suspended account sees the suspended state and everyone else the plans.
 */
fun playPaywallContent(subscription: BillingSubscription?, suspended: Boolean): PlayPaywallContent =
    subscription?.store?.let { PlayPaywallContent.Managed(subscription, it) }
        ?: if (suspended) PlayPaywallContent.Suspended else PlayPaywallContent.Plans

/**
 * Renders priced Play offers as cards. Savings are computed against the cheapest monthly offer, and
 * only when both prices are in the same currency.
 */
fun playPaywallCards(offers: List<PlayPaywallOffer>): List<PlanCardModel> {
    // The cheapest monthly offer is the baseline; with no monthly offer, every card gets null
    // savings.
    val monthlyOffering = offers
        .filter { it.period == PlayPaywallPeriod.MONTH }
        .minByOrNull { it.offer.priceAmountMicros }
    return offers.map { playOffering ->
        PlanCardModel(
            id = playOffering.offer.basePlanId,
            labelDays = playOffering.period.getLabelDays(),
            price = playOffering.offer.formattedPrice,
            null,
            savingsVsMonthlyPercent = monthlyOffering?.let {
                savingsAgainstMonthly(playOffering, monthlyOffering)
            },
        )
    }
}

/**
 * The percentage is still computed for differing currencies but discarded, so the result is null;
 * currency codes compare case-insensitively.
 */
private fun savingsAgainstMonthly(playOffering: PlayPaywallOffer, monthlyOffering: PlayPaywallOffer): Int? {
    val sameCurrency =
        playOffering.offer.priceCurrencyCode.equals(monthlyOffering.offer.priceCurrencyCode, ignoreCase = true)

    return savingsPercentOf(
        planPriceAmount = playOffering.offer.priceAmountMicros,
        monthlyPriceAmount = monthlyOffering.offer.priceAmountMicros,
        months = playOffering.period.getMonths(),
    ).takeIf { sameCurrency }
}

/** The ISO-8601 billing period to the plan length it buys, or `null` for an unknown cadence. */
private fun playPaywallPeriodOf(billingPeriod: String): PlayPaywallPeriod? = when (billingPeriod.trim().uppercase()) {
    PERIOD_ONE_MONTH -> PlayPaywallPeriod.MONTH
    PERIOD_SIX_MONTHS -> PlayPaywallPeriod.HALF_YEAR
    // P1Y and P12M are the same length, so both map to YEAR.
    PERIOD_ONE_YEAR, PERIOD_TWELVE_MONTHS -> PlayPaywallPeriod.YEAR
    else -> null
}

/**
 * The plan length in months passed to savingsPercentOf, for example 12 for a yearly plan.
 */
private fun PlayPaywallPeriod.getMonths(): Int = when (this) {
    PlayPaywallPeriod.MONTH -> 1
    PlayPaywallPeriod.HALF_YEAR -> MONTHS_IN_HALF_YEAR
    PlayPaywallPeriod.YEAR -> MONTHS_IN_YEAR
}

private fun PlayPaywallPeriod.getLabelDays(): Int = when (this) {
    PlayPaywallPeriod.MONTH -> MONTHLY_PERIOD_DAYS.first
    PlayPaywallPeriod.HALF_YEAR -> SEMIANNUAL_PERIOD_DAYS.first
    PlayPaywallPeriod.YEAR -> YEARLY_PERIOD_DAYS.first
}
