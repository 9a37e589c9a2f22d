/*
 * Builds the Profile screen's account header from the billing repository's subscription snapshot,
 * the running trial and the caller's callback. rememberBillingRow reads the current store row, and
 * on TV starts a one-time load if nothing is cached. ProfileHeader uses that row to choose the
 * manage action (a store deep link or the caller's callback) and to build the banner state. It
 * then lays out the banner and the trial-offer slot with shared spacing so the gap between them is
 * never doubled.
 */
package com.brivofen.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreProvider
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnAdaptive
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.StoreManagement
import com.brivofen.ui.products.currentStoreManagement
import com.brivofen.ui.products.copy
import com.brivofen.ui.products.storeCallActionOf
import com.brivofen.ui.trial.rememberRunningTrialEnd

/**
 * Account header for the Profile screen. It has no card chrome of its own; when the
 * user has something to act on, it shows the subscription banner.
 *
 * An optional [trialOffer] slot sits below the subscription banner and receives a
 * modifier carrying its insets.
 *
 * The banner resolves the current store row through [currentStoreManagement]. A store
 * action that opens the subscription page is offered only when the store is managed via
 * [StoreManagement.StoreLink] and store billing is available; otherwise [onSubscription]
 * is used as the manage action.
 */
@Composable
fun ProfileHeader(
    onSubscription: (() -> Unit)?,
    modifier: Modifier = Modifier,
    trialOffer: (@Composable (Modifier) -> Unit)? = null,
) {
    // The active trial countdown, or null when no trial is running.
    val trialEndsAt = rememberRunningTrialEnd()

    val row = rememberBillingRow()
    val store = row?.store
    // With no store row this falls back to GOOGLE_PLAY, so a management mode is still resolved
    // before any subscription is known.
    val storeManagement = currentStoreManagement(store?.provider ?: StoreProvider.GOOGLE_PLAY)
    // Store billing is only used when the store is managed via a store link; other
    // users get no deep link, so the banner stays informational there.
    val storeBilling = LocalUiGraph.current.storeBilling?.takeIf { storeManagement == StoreManagement.StoreLink }
    // Keyed on store, so the call action is rebuilt only when the store row changes.
    val callAction = remember(store) { store?.let(::storeCallActionOf) }
    val callActionLabel = callAction?.label
    // Stays null unless both a call action and store billing exist; the lambda captures the pair
    // remembered for these keys.
    val openSubscription = remember(callAction, storeBilling) {
        if (callAction == null || storeBilling == null) {
            null
        } else {
            {
                callAction.run(storeBilling)
            }
        }
    }
    // The store deep link wins over the caller's callback. A StoreLink store with billing opens
    // the store page; otherwise onSubscription is used, which may itself be null.
    val onManage = openSubscription ?: onSubscription
    // Any one source is enough to show the banner. With no manage action, no trial and no store
    // row, the banner is hidden and the trial offer takes the top spacing instead.
    val showsBanner = onManage != null || trialEndsAt != null || store != null
    // A non-null store comes from row?.store, so row is non-null here and the `!!` holds.
    val storeStatus = store?.let {
        StoreBannerState(
            state = it.state,
            accessActive = row!!.isPremiumActive(),
            management = storeManagement,
            provider = it.provider,
            actionLabel = callActionLabel ?: it.provider.copy.manageCta,
        )
    }

    // Compact-height layouts use the md gap instead of lg, both above and below the banner.
    val compact = vpnAdaptive().isCompactHeight
    val betweenBlocks = if (compact) VpnSpacing.md else VpnSpacing.lg

    Column(
        // No card chrome - banner and trial-offer children carry their own
        // edges; spacing between them comes from VpnSpacing.
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showsBanner) {
            Spacer(Modifier.height(betweenBlocks))
            SubscriptionBanner(
                onManage = onManage,
                modifier = Modifier.padding(horizontal = VpnSpacing.lg),
                trialEndsAt = trialEndsAt,
                store = storeStatus,
            )
            // This bottom spacer ends the banner block, which is why the trial offer gets zero top
            // padding when the banner is shown.
            Spacer(Modifier.height(betweenBlocks))
        }
        if (trialOffer != null) {
            // When no banner already added the top spacer, lead the offer with
            // the same breathing room banners get.
            trialOffer(
                Modifier
                    .padding(horizontal = VpnSpacing.lg)
                    .padding(top = if (showsBanner) 0.dp else betweenBlocks, bottom = betweenBlocks),
            )
        }
    }
}

/**
 * Collects the current store row for the header banner. On TV ([LocalIsTv]) it also
 * kicks a one-shot fetch when no snapshot is cached yet.
 */
@Composable
private fun rememberBillingRow(): BillingSubscription? {
    val graph = LocalUiGraph.current
    val snapshot by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    val isTV = LocalIsTv.current
    // The effect is keyed on graph, so it runs once per graph while composed. It checks the cached
    // value at launch time, so an already-loaded snapshot skips the fetch.
    if (isTV) {
        // Fetch the subscription once if nothing has been loaded yet.
        LaunchedEffect(graph) { if (graph.billingRepository.subscription.value == null) graph.billingRepository.getSubscription() }
    }
    // Returns null if the snapshot, its info, or the subscription is missing, which hides the
    // store part of the banner.
    return snapshot?.info?.subscription
}
