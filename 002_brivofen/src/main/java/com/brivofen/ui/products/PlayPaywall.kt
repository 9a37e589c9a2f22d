/*
 * Renders the Play Store subscription paywall as three slots of a shared presentation: an offer
 * column, a product card and a purchase panel, all fed by one state value.
 * rememberPlayPaywallState collects the store catalog, suspended subscription, notice and the
 * billing repository's purchase state, purchase source and subscription snapshot, then derives
 * phase, content, plan readiness, offers and the selected offer. PlayPaywall keeps the chosen base
 * plan id in saveable state and passes it into that derivation, and the column's selection
 * callback writes it back. The column branches on content: a status callout for a managed or
 * suspended subscription, otherwise a notice callout followed by a crossfading plan block.
 */
package com.brivofen.ui.products

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import com.brivofen.ui.components.SettingsAlertCallout
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_paywall_free_note
import com.brivofen.ui.resources.play_paywall_notice_dismiss
import com.brivofen.ui.resources.play_sub_on_hold
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration.Companion.seconds

/**
 * The Play paywall overlay: the shared [PaywallPresentation] wired to a [StoreBilling]
 * catalog. The offer column is hidden once the purchase is activated.
 */
@Composable
fun PlayPaywall(
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
    revalidateReferral: Boolean,
) {
    // The period selection is `rememberSaveable` so it survives a rotation.
    var chosenBasePlanId by rememberSaveable { mutableStateOf<String?>(null) }
    // State is rebuilt on every recomposition from the collected flows plus chosenBasePlanId, so
    // writing a new id through onSelect changes state.selected on the next pass.
    val state = rememberPlayPaywallState(store, chosenBasePlanId)
    val reduced = LocalReducedMotion.current

    // Refresh the offer list each time the overlay opens.
    LaunchedEffect(store) { store.refreshCatalog() }
    ReferralRevalidateEffect(revalidateReferral)
    BillingSurfaceEffect()

    // All three slots read the same state, and the product card receives null unless content is
    // Plans and plans is Ready. The notice card collapses once phase becomes Activated, using 220
    // ms enter timing and a 120 ms fade-out, each built with the reduced-motion flag.
    PaywallPresentation(
        onDismiss = onDismiss,
        noticeCard = {
            AnimatedVisibility(
                visible = state.phase != PurchaseState.Activated,
                enter =
                    fadeIn(fadeSpec(220, reduced)) +
                        expandVertically(
                            tweenOrSnap(
                                220,
                                reduced,
                                AnimationConstants.Easings.inOut,
                            ),
                        ),
                exit =
                    fadeOut(fadeSpec(120, reduced)) +
                        shrinkVertically(
                            tweenOrSnap(
                                220,
                                reduced,
                                AnimationConstants.Easings.inOut,
                            ),
                        ),
            ) {
                // The selected base plan id is written into the saveable variable above, not into
                // the store, so it stays local to this overlay.
                PlayOfferColumn(
                    state = state,
                    store = store,
                    onSelect = { chosenBasePlanId = it },
                )
            }
        },
        productCard = {
            val cards = remember(state.offers) { playPaywallCards(state.offers) }
            val plans = state.content == PlayPaywallContent.Plans && state.plans == PlayPaywallPlans.Ready
            PaywallProductCard(selectedPlanCard(cards, state.selected?.offer?.basePlanId).takeIf { plans })
        },
        purchasePanel = { PlayPaywallPurchase(state, store, onDismiss, onInviteFriend) },
    )
}

/**
 * Billing + catalog state for [PlayPaywall], collected in one place so the Compose wiring
 * stays declarative.
 */
@Composable
private fun rememberPlayPaywallState(store: StoreBilling, chosenBasePlanId: String?): PlayPaywallState {
    // The repository comes from the LocalUiGraph composition local, so every billing flow below
    // shares that one instance.
    val billing = LocalUiGraph.current.billingRepository
    // Each flow is collected only while the lifecycle is at least STARTED. Any new emission
    // recomposes the caller and rebuilds PlayPaywallState.
    val catalog by store.catalog.collectAsStateWithLifecycle()
    val suspended by store.suspendedSubscription.collectAsStateWithLifecycle()
    val notice by store.notice.collectAsStateWithLifecycle()
    val purchase by billing.purchaseState.collectAsStateWithLifecycle()
    val source by billing.purchaseSource.collectAsStateWithLifecycle()
    val snapshot by billing.subscription.collectAsStateWithLifecycle()

    // Fetch the subscription once on open unless the held snapshot is still fresh. Once this
    // has run, a null snapshot means no subscription rather than still loading.
    var subscriptionAsked by remember { mutableStateOf(false) }
    // Keyed on billing, so the effect runs once per repository instance rather than on every
    // recomposition. For example, a snapshot fetched 30 s ago counts as fresh and is reused, while
    // one fetched 90 s ago triggers getSubscription.
    LaunchedEffect(billing) {
        val held = billing.subscription.value
        val fresh = held != null && held.fetchedAt.elapsedNow() < SUBSCRIPTION_FRESH_SECONDS.seconds
        // Skipped while a purchase is being polled.
        if (!fresh && billing.purchaseState.value != PurchaseState.Polling) billing.getSubscription()
        // The flag is set after the fetch call returns, or straight away when the fetch was
        // skipped. It tells playPaywallPlans that the subscription has been requested.
        subscriptionAsked = true
    }

    // The offers are re-derived only when the catalog value changes, not on each recomposition.
    val offers = remember(catalog) { playPaywallOffers(catalog) }
    // Purchase progress from a source other than STORE is reported as Idle. This means it neither
    // hides the offer column nor suppresses the matching notice below.
    val phase = if (source == PurchaseSource.STORE) purchase else PurchaseState.Idle
    // Content depends only on the snapshot's subscription and the suspended flag, so a null
    // snapshot and a null subscription are treated alike here.
    val content = playPaywallContent(snapshot?.info?.subscription, suspended)
    // The third argument becomes true once the subscription has been requested or a snapshot
    // already exists.
    val plans = playPaywallPlans(catalog, offers, subscriptionAsked || snapshot != null)
    // The chosen period, else the longest one on offer.
    val selected =
        offers.firstOrNull { it.offer.basePlanId == chosenBasePlanId }
            ?: offers.maxByOrNull { it.period.ordinal }

    // The selected value falls back to the offer with the highest period ordinal when
    // chosenBasePlanId is null or absent from the offers. For example, an id that has dropped out
    // of a refreshed catalog selects the longest period instead. With no offers at all, selected
    // is null.
    return PlayPaywallState(
        phase = phase,
        content = content,
        plans = plans,
        offers = offers,
        selected = selected,
        notice = notice,
    )
}

/** Beyond this a subscription snapshot is worth re-fetching on overlay open. */
private const val SUBSCRIPTION_FRESH_SECONDS = 60L

/** The Play offer column: free posture · billing status / notice / period blocks. */
@Composable
private fun PlayOfferColumn(
    state: PlayPaywallState,
    store: StoreBilling,
    onSelect: (String) -> Unit,
) {
    // Header, free-tier note and a fixed xxl gap always render. Only the block below varies with
    // content.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PaywallHeader()

        Text(
            text = stringResource(Res.string.play_paywall_free_note),
            modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(VpnSpacing.xxl))

        // The branch covers the three content cases, so adding a case to PlayPaywallContent
        // requires a branch here.
        when (val content = state.content) {
            is PlayPaywallContent.Managed -> {
                // Managed status is derived from the subscription and its store. The status's
                // alert flag picks the callout style.
                val status = storeStatusOf(content.subscription, content.store)
                PlayStatusCallout(text = storeStatusText(status), alert = status.alert)
            }
            PlayPaywallContent.Suspended ->
                PlayStatusCallout(text = stringResource(Res.string.play_sub_on_hold), alert = true)
            PlayPaywallContent.Plans -> {
                // The notice sits above the plans. Dismiss and retry go straight to the store, and
                // the retry reloads the catalog.
                PlayNoticeCallout(state = state, onDismissNotice = store::dismissNotice)
                PlayPlanBlock(state = state, onSelect = onSelect, onRetry = store::refreshCatalog)
            }
        }
    }
}

@Composable
private fun PlayStatusCallout(
    text: String,
    alert: Boolean,
) {
    // The alert flag alone chooses between the alert and info callout styles.
    if (alert) SettingsAlertCallout(text) else SettingsInfoCallout(text)
}

/** An `other_account` / `pending` notice above the offer, with a subdued Dismiss. */
@Composable
private fun PlayNoticeCallout(
    state: PlayPaywallState,
    onDismissNotice: () -> Unit,
) {
    // Without a notice, nothing is emitted, including the Dismiss button.
    val notice = state.notice ?: return
    val error =
        when (notice) {
            // Each notice maps to one billing error, which supplies the message text and the
            // comparison against a failed purchase below.
            StoreNotice.OTHER_ACCOUNT -> AppError.Billing.StoreOtherAccount
            StoreNotice.PURCHASE_PENDING -> AppError.Billing.StorePurchasePending
        }
    // Hold the notice while the purchase has failed with the same error so the two don't stack.
    if ((state.phase as? PurchaseState.Failed)?.error == error) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = VpnSpacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only OTHER_ACCOUNT uses the alert style. A pending purchase shows as an info callout.
        PlayStatusCallout(text = AppErrorStrings.message(error), alert = notice == StoreNotice.OTHER_ACCOUNT)
        VpnButton(
            text = stringResource(Res.string.play_paywall_notice_dismiss),
            onClick = onDismissNotice,
            modifier = Modifier.padding(top = VpnSpacing.sm),
            style = VpnButtonStyle.Subdued,
            size = VpnButtonSize.Sm,
        )
    }
}

/** The period block — loading skeleton → the unavailable card → the period options. */
@Composable
private fun PlayPlanBlock(
    state: PlayPaywallState,
    onSelect: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // The crossfade lasts 100 ms under reduced motion and 220 ms otherwise, always with the out
    // easing.
    val reduced = LocalReducedMotion.current
    // Crossfade between the phases: the skeleton dissolves into the period options once
    // the catalog resolves, instead of snapping.
    Crossfade(
        targetState = state.plans,
        animationSpec = tween(if (reduced) 100 else 220, easing = AnimationConstants.Easings.out),
        label = "play_paywall_plans",
    ) { phase ->
        when (phase) {
            // A fixed-height shimmer skeleton stands in for the period options while the plans are
            // loading.
            PlayPaywallPlans.Loading ->
                SkeletonBox(
                    height = PERIOD_SKELETON_HEIGHT,
                    shape = VpnRadius.calloutShape,
                    shimmer = rememberShimmer(),
                )

            is PlayPaywallPlans.Unavailable ->
                AppErrorCard(
                    error =
                        when (phase.reason) {
                            // Each unavailable reason maps to its own billing error. Retry is
                            // offered for every reason except NOT_SUPPORTED.
                            StoreUnavailableReason.BILLING_UNAVAILABLE -> AppError.Billing.StoreUnavailable
                            StoreUnavailableReason.NOT_SUPPORTED -> AppError.Billing.StoreNotSupported
                            StoreUnavailableReason.NO_PRODUCTS -> AppError.Billing.StoreItemUnavailable
                            StoreUnavailableReason.ERROR -> AppError.Billing.StoreError
                        },
                    // No retry on a device Play doesn't support.
                    onRetry = onRetry.takeIf { phase.reason != StoreUnavailableReason.NOT_SUPPORTED },
                )

            PlayPaywallPlans.Ready -> {
                // The cards are remembered per offers list, using the same mapping as the product
                // card, so both show the same selected base plan.
                val cards = remember(state.offers) { playPaywallCards(state.offers) }
                PaywallPlanOptions(
                    options = cards,
                    selectedBasePlanId = state.selected?.offer?.basePlanId,
                    onSelect = onSelect,
                )
            }
        }
    }
}
