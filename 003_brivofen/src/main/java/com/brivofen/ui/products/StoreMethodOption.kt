/*
 * Builds the Google Play payment option for a paywall when a store billing object exists and the
 * purchase channel offers both external and Google Play checkout. The catalog is refreshed, and
 * the offering for the selected plan is picked by plan id, or else by a period bucket derived from
 * the plan's length in days. The offering is then wrapped with a purchase callback. Extension
 * functions map each period and provider to its copy resources, and termsText picks among trial,
 * intro and full-price disclosure lines.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.StoreProvider
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.trial.rememberRunningTrialEnd
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Inclusive upper bounds used by periodOfDays: up to 45 days counts as monthly, up to 270 as
 * half-year, and anything longer as yearly.
 */
private const val MONTH_MAX_DAYS = 45
private const val HALF_YEAR_MAX_DAYS = 270

@Composable
fun rememberStoreMethodOption(selectedPlan: BillingPlan?): StoreMethodOption? {
    val store = LocalUiGraph.current.storeBilling
    // Returning null here hides the option entirely, so nothing is fetched or remembered for other
    // channels.
    if (store == null || LocalPurchaseChannel.current != PurchaseChannel.EXTERNAL_AND_GOOGLE_PLAY) return null

    // Refresh the store catalog whenever the store instance changes.
    LaunchedEffect(store) { store.refreshCatalog() }
    val catalog by store.catalog.collectAsStateWithLifecycle()
    val trialRunning = rememberRunningTrialEnd() != null

    // Recomputed only when the catalog, plan or store changes; a null plan yields a null offering
    // and so a null option.
    val offering = remember(catalog, selectedPlan, store) {
        selectedPlan?.let { storeOfferingFor(it, playPaywallOffers(catalog, store.provider)) }
    }

    return offering?.let {
        StoreMethodOption(
            it,
            trialRunning = trialRunning,
            // Buy the base plan and intro offer of the offering shown.
            onPick = remember(store, it) {
                {
                    // A null intro passes a null offerId, so the base plan is bought without an
                    // introductory offer.
                    store.purchase(
                        basePlanId = it.offer.basePlanId,
                        offerId = it.intro?.offerId,
                    )
                }
            },
        )
    }
}

fun PlayPaywallPeriod.termsRes(provider: StoreProvider): StringResource {
    val c = provider.copy
    return when (this) {
        PlayPaywallPeriod.MONTH -> c.termsMonthly
        PlayPaywallPeriod.HALF_YEAR -> c.termsSemiannual
        PlayPaywallPeriod.YEAR -> c.termsYearly
    }
}

fun PlayPaywallPeriod.introTermsRes(provider: StoreProvider): StringResource? {
    val c = provider.copy
    return when (this) {
        PlayPaywallPeriod.MONTH -> c.introTermsMonthly
        // Half-year has no intro copy, so termsText always uses the full-price line for it.
        PlayPaywallPeriod.HALF_YEAR -> null
        PlayPaywallPeriod.YEAR -> c.introTermsYearly
    }
}

fun PlayPaywallPeriod.trialTermsRes(provider: StoreProvider): PluralStringResource? {
    val c = provider.copy
    return when (this) {
        PlayPaywallPeriod.MONTH -> c.trialTermsMonthly
        PlayPaywallPeriod.HALF_YEAR -> null
        PlayPaywallPeriod.YEAR -> c.trialTermsYearly
    }
}

/**
 * The auto-renew disclosure line for this offer: the copy entry matching its
 * free trial length or its paid introductory price, falling back to a plain
 * full-price line.
 */
@Composable
fun PlayPaywallOffer.termsText(provider: StoreProvider): String {
    val shown = intro
    val trialDays = shown?.freeTrialDays
    val trialTerms = period.trialTermsRes(provider)
    val introTerms = period.introTermsRes(provider)
    return when {
        // A free trial takes precedence. trialDays is both the plural quantity and a format
        // argument, so 7 days selects the plural form for 7.
        trialDays != null && trialTerms != null ->
            pluralStringResource(trialTerms, trialDays, trialDays, offer.formattedPrice)
        // A free trial on a half-year offer fails both checks and falls through to the full-price
        // line.
        shown != null && !shown.isFreeTrial && introTerms != null ->
            stringResource(introTerms, shown.formattedPrice, offer.formattedPrice)
        else -> stringResource(period.termsRes(provider), offer.formattedPrice)
    }
}

/**
 * The offer whose plan id matches the plan, else the first offer for the
 * plan's period, or null.
 */
private fun storeOfferingFor(
    plan: BillingPlan,
    offers: List<PlayPaywallOffer>,
): PlayPaywallOffer? {
    // An exact plan id match wins even when its period differs from the plan's day count.
    val byPlanId = offers.firstOrNull { it.offer.planId == plan.id }
    return byPlanId ?: offers.firstOrNull { it.period == periodOfDays(plan.periodDays) }
}

/**
 * For example, 45 days maps to MONTH, 46 to HALF_YEAR, 270 to HALF_YEAR, and 365 to YEAR.
 */
private fun periodOfDays(days: Int): PlayPaywallPeriod = when {
    days <= MONTH_MAX_DAYS -> PlayPaywallPeriod.MONTH
    days <= HALF_YEAR_MAX_DAYS -> PlayPaywallPeriod.HALF_YEAR
    else -> PlayPaywallPeriod.YEAR
}
