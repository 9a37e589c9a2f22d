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
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnAdaptive
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.currentStoreManagement
import com.brivofen.ui.trial.rememberRunningTrialEnd

/**
 * Stateless composable for the profile header.
 *
 * The subscription banner is shown only while there is a manage action, a
 * running trial or a store subscription — never to state "no subscription".
 *
 * @param onSubscription Lambda to execute when the "Manage Subscription" link is clicked. Null if no subscription.
 * @param modifier Modifier to be applied to the layout.
 * @param trialOffer The timed-trial confirmation surface. Rendered below the
 *   subscription banner whenever it is supplied.
 */
@Composable
fun ProfileHeader(
    onSubscription: (() -> Unit)?,
    modifier: Modifier = Modifier,
    trialOffer: (@Composable (Modifier) -> Unit)? = null,
) {
    // The running trial's end time, if any.
    val trialEndsAt = rememberRunningTrialEnd()
    val row = rememberBillingRow()
    val store = row?.store
    val management = currentStoreManagement()
    val storeBilling = LocalUiGraph.current.storeBilling
    // Keyed on store and storeBilling so the lambda keeps the same identity across recompositions
    // until either changes.
    val openStoreCenter = remember(store, storeBilling) {
        if (store != null && storeBilling != null) {
            { storeBilling.openSubscriptionCenter(store.manageUrl) }
        } else {
            null
        }
    }
    // A store-managed row uses its own manage action, falling back to the
    // supplied `onSubscription` link-out.
    val onManage = openStoreCenter ?: onSubscription
    // A store row alone shows the banner even when no manage action exists, so its state can still
    // be displayed.
    val showBanner = onManage != null || trialEndsAt != null || store != null
    val storeBanner = store?.let {
        // A non-null store implies row is non-null, since store is read from row, so the assertion
        // cannot fail here.
        StoreBannerState(it.state, row!!.isPremiumActive(), management)
    }

    // Vertical breathing room between the banner, the trial offer, and the
    // sections that follow, reduced on compact-height screens.
    val adaptive = vpnAdaptive()
    val spacing = if (adaptive.isCompactHeight()) VpnSpacing.md else VpnSpacing.lg

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showBanner) {
            Spacer(Modifier.height(spacing))
            SubscriptionBanner(
                onManage = onManage,
                modifier = Modifier.padding(horizontal = VpnSpacing.lg),
                trialEndsAt = trialEndsAt,
                store = storeBanner
            )
            // This bottom spacer is why the trial offer drops its own top padding.
            Spacer(Modifier.height(spacing))
        }
        if (trialOffer != null) {
            // Top spacing is only needed when the banner above it didn't
            // reserve any; the bottom spacing always applies.
            val topPad = if (showBanner) 0.dp else spacing
            trialOffer(
                Modifier
                    .padding(horizontal = VpnSpacing.lg)
                    .padding(top = topPad, bottom = spacing)
            )
        }
    }
}

@Composable
private fun rememberBillingRow(): BillingSubscription? {
    val ui = LocalUiGraph.current
    val snapshot by ui.billingRepository.subscription.collectAsStateWithLifecycle()
    val isTv = LocalIsTv.current
    // The effect lives inside this branch, so it is only started on TV and is cancelled if that
    // flag turns false.
    if (isTv) {
        // Fetch the subscription on TV when nothing has been loaded yet.
        LaunchedEffect(ui) {
            // Fetches only when nothing is loaded; keyed on ui, so it runs once per graph rather
            // than on every recomposition.
            if (ui.billingRepository.subscription.value == null) {
                ui.billingRepository.getSubscription()
            }
        }
    }
    // Null when there is no snapshot, no info or no subscription; the header treats all three
    // alike.
    return snapshot?.info?.subscription
}
