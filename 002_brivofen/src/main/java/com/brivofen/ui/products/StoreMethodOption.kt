package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.ui.di.localUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_paywall_terms_monthly
import com.brivofen.ui.resources.play_paywall_terms_semiannual
import com.brivofen.ui.resources.play_paywall_terms_yearly
import com.brivofen.ui.trial.rememberRunningTrialEnd

import org.jetbrains.compose.resources.StringResource

data class StoreMethodOption(
    val offering: PlayPaywallOffer,
    val trialRunning: Boolean = false,
    val onPick: () -> Unit,
)

/**
 * Google Play purchase option for the selected plan, or null when store billing is
 * unavailable, the purchase channel isn't EXTERNAL_AND_GOOGLE_PLAY, or no offer matches.
 */
@Composable
fun rememberStoreMethodOption(selectedPlan: BillingPlan?): StoreMethodOption? {
    val billing = localUiGraph.current.storeBilling ?: return null
    if (localPurchaseChannel.current != PurchaseChannel.EXTERNAL_AND_GOOGLE_PLAY) return null

    /**
     * Keyed on billing, so the catalog refresh reruns only when the billing instance changes, not
     * on plan selection.
     */
    LaunchedEffect(billing) { billing.refreshCatalog() }
    val catalog by billing.catalog.collectAsStateWithLifecycle()

    val trialRunning = rememberRunningTrialEnd() != null
    /**
     * Recomputed only when the catalog or selected plan changes; a null plan or no matching offer
     * hides the option.
     */
    val offering = remember(catalog, selectedPlan) {
        selectedPlan?.storeOfferingFor(playPaywallOffers(catalog))
    } ?: return null

    /**
     * The purchase is started with the base plan id, while matching uses the plan id.
     */
    return StoreMethodOption(offering, trialRunning) { billing.purchase(offering.offer.basePlanId) }
}

/** Terms string resource for the billing period. */
internal fun PlayPaywallPeriod.termsRes(): StringResource = when (this) {
    PlayPaywallPeriod.MONTH -> Res.string.play_paywall_terms_monthly
    PlayPaywallPeriod.HALF_YEAR -> Res.string.play_paywall_terms_semiannual
    PlayPaywallPeriod.YEAR -> Res.string.play_paywall_terms_yearly
}

/** Matches an offer by plan id first, then by billing period. */
private fun BillingPlan.storeOfferingFor(offers: List<PlayPaywallOffer>): PlayPaywallOffer? =
    offers.firstOrNull { it.offer.planId == id } ?: offers.firstOrNull { it.period == periodOfDays(periodDays) }

/**
 * Day thresholds are inclusive: 30 days maps to MONTH, 180 to HALF_YEAR, 365 to YEAR.
 */
private const val MONTH_MAX_DAYS = 45
private const val HALF_YEAR_MAX_DAYS = 270

private fun periodOfDays(days: Int): PlayPaywallPeriod = when {
    days <= MONTH_MAX_DAYS -> PlayPaywallPeriod.MONTH
    days <= HALF_YEAR_MAX_DAYS -> PlayPaywallPeriod.HALF_YEAR
    else -> PlayPaywallPeriod.YEAR
}
