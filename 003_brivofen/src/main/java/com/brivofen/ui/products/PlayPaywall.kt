/*
 * Builds the Google Play paywall screen from the store billing object and the app's billing
 * repository. rememberPlayPaywallState merges their flows into one PlayPaywallState on each
 * recomposition, together with the base plan the user picked. PlayPaywall hands that state to the
 * offer column and the purchase panel. The offer column chooses a cohort from state.content:
 * managed, suspended or plans. Only the plans cohort shows the store notice and the catalog-driven
 * plan block. Selecting a card writes the base plan id back into PlayPaywall, and the next
 * recomposition's state picks it up.
 */
package com.brivofen.ui.products

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppErrorCard
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.ui.components.SettingsAlertCallout
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_paywall_free_note
import com.brivofen.ui.resources.play_paywall_notice_dismiss
import com.brivofen.ui.resources.play_sub_on_hold

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.jetbrains.compose.resources.stringResource

/**
 * Freshness window for the cached subscription snapshot. A snapshot fetched 30 seconds ago is
 * reused, while one fetched 60 or more seconds ago triggers a new request, because the comparison
 * is strict.
 */
private const val SUBSCRIPTION_FRESH_SECONDS = 60L

// The Google Play paywall.
@Composable
fun PlayPaywall(
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
    revalidateReferral: Boolean,
) {
    // Null means the user has not picked a plan, so the state falls back to a default offer.
    // rememberSaveable keeps the pick across configuration changes and process recreation.
    var chosenBasePlanId by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition, so a new pick or any flow emission yields a fresh state.
    val state = rememberPlayPaywallState(store, chosenBasePlanId)
    val reduced = LocalReducedMotion.current

    // Refresh the store catalog when the paywall opens.
    LaunchedEffect(store) { store.refreshCatalog() }
    // Revalidates the referral when requested.
    ReferralRevalidateEffect(revalidateReferral)

    // Runs with no arguments, so its effect does not depend on which store or plan is shown here.
    BillingSurfaceEffect()

    PaywallPresentation(
        onDismiss = onDismiss,
        offer = {
            AnimatedVisibility(
                visible = state.phase != PurchaseState.Activated,
                enter = fadeIn(fadeSpec(220, reduced)) +
                    expandVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut), clip = false),
                exit = fadeOut(fadeSpec(120, reduced)) +
                    shrinkVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut), clip = false),
            ) {
                // Writing the id here recomposes PlayPaywall and feeds the new pick back into
                // rememberPlayPaywallState.
                PlayOfferColumn(state, store) { chosenBasePlanId = it }
            }
        },
        product = {},
        purchase = { PlayPaywallPurchase(state, store, onDismiss, onInviteFriend) },
    )
}

// Collects the store and billing flows into a [PlayPaywallState]. Refreshes subscription info once
// when the cached snapshot is missing or older than the freshness window, except while a purchase
// is polling.
@Composable
private fun rememberPlayPaywallState(store: StoreBilling, chosenBasePlanId: String?): PlayPaywallState {
    // The repository comes from the composition-local graph, not from a parameter, so every
    // paywall instance shares the same purchase and subscription flows.
    val billing = LocalUiGraph.current.billingRepository
    val catalog by store.catalog.collectAsStateWithLifecycle()
    val suspended by store.suspendedSubscription.collectAsStateWithLifecycle()
    val notice by store.notice.collectAsStateWithLifecycle()
    val purchase by billing.purchaseState.collectAsStateWithLifecycle()
    val source by billing.purchaseSource.collectAsStateWithLifecycle()
    val snapshot by billing.subscription.collectAsStateWithLifecycle()
    // Set once the subscription check has run, regardless of outcome.
    var subscriptionAsked by remember { mutableStateOf(false) }
    // Keyed on billing, so the check runs once per repository instance rather than on every
    // snapshot change. It reads the flows' current values directly because the collected delegates
    // belong to the composition.
    LaunchedEffect(billing) {
        // Request on a missing or stale snapshot, unless a purchase poll is running.
        val held = billing.subscription.value
        val fresh = held?.fetchedAt?.let {
            it.elapsedNow() < SUBSCRIPTION_FRESH_SECONDS.toDuration(DurationUnit.SECONDS)
        } == true
        // Skipping during Polling leaves the running purchase poll as the only thing updating the
        // subscription.
        if (!fresh && billing.purchaseState.value != PurchaseState.Polling) billing.getSubscription()
        // The flag is set even when no request was made or the request produced no snapshot, so
        // the plan block can stop waiting.
        subscriptionAsked = true
    }

    // Offers are rebuilt only when the catalog or the store instance changes.
    val offers = remember(catalog, store) { playPaywallOffers(catalog, store.provider) }
    // Gate purchaseState on the store being its source so a flow started elsewhere doesn't leak
    // into this one.
    val purchaseState = if (source == PurchaseSource.STORE) purchase else PurchaseState.Idle
    val subscription = snapshot?.info?.subscription
    // Whether the user sees the managed, suspended or plans cohort depends only on the
    // subscription and suspension flows, never on the catalog.
    val content = playPaywallContent(subscription, suspended)
    // The third argument tells playPaywallPlans whether the subscription question is settled. It
    // is true once the check above has finished or a snapshot has arrived from anywhere.
    val plans = playPaywallPlans(catalog, offers, subscriptionAsked || snapshot != null)
    // A stale pick, such as a base plan id that has left the catalog, falls through to the offer
    // with the highest period ordinal. With no offers at all, selected is null.
    val offer = offers.firstOrNull { it.offer.basePlanId == chosenBasePlanId }
        ?: offers.maxByOrNull { it.period.ordinal }

    return PlayPaywallState(
        phase = purchaseState,
        content = content,
        plans = plans,
        offers = offers,
        selected = offer,
        notice = notice,
    )
}

// The offer column: header, free note, then the managed, suspended or plans cohort. Only the plans
// cohort depends on the catalog; the managed and suspended callouts render independent of it.
@Composable
private fun PlayOfferColumn(state: PlayPaywallState, store: StoreBilling, onSelect: (String) -> Unit) {
    Column {
        PaywallHeader()
        Text(
            text = stringResource(Res.string.play_paywall_free_note),
            modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Gap from the free note down to the first focusable element, smaller on TV.
        Spacer(Modifier.height(if (LocalIsTv.current) VpnSpacing.lg else VpnSpacing.xxl))
        when (val content = state.content) {
            is PlayPaywallContent.Managed -> {
                // The status carries both the copy and whether it needs the alert styling.
                val status = storeStatusOf(content.subscription, content.store)
                PlayStatusCallout(storeStatusText(status), status.alert)
            }

            PlayPaywallContent.Suspended ->
                PlayStatusCallout(stringResource(Res.string.play_sub_on_hold), alert = true)

            // No-subscription path: callouts render regardless of offer availability, then the
            // plan block below swaps between skeleton/error/cards.
            PlayPaywallContent.Plans -> {
                PlayNoticeCallout(state, store)
                PlayPlanBlock(state, store, onSelect)
            }
        }

    }
}

// Cohort status copy: an alert callout when attention is needed, otherwise an informational one.
@Composable
private fun PlayStatusCallout(text: String, alert: Boolean) {
    if (alert) {
        SettingsAlertCallout(text)
    } else {
        SettingsInfoCallout(text)
    }
}

// Shows the store notice as error copy with a dismiss action. Skipped when it is the same resolved
// error the purchase panel is showing.
@Composable
private fun PlayNoticeCallout(state: PlayPaywallState, store: StoreBilling) {
    // With no notice nothing is drawn, not even the bottom padding.
    val notice = state.notice ?: return
    val error = store.provider.errorFor(notice)
    // This is false whenever the phase is anything other than Failed. The callout then always
    // shows, even if the same error appeared earlier.
    val panelShowsIt = (state.phase as? PurchaseState.Failed)?.error == error
    if (!panelShowsIt) {
        Column(Modifier.fillMaxWidth().padding(bottom = VpnSpacing.lg)) {
            // Only the other-account notice is styled as an alert. Every other notice uses the
            // informational callout.
            PlayStatusCallout(AppErrorStrings.message(error), alert = notice == StoreNotice.OTHER_ACCOUNT)
            val dismissLabel = stringResource(Res.string.play_paywall_notice_dismiss)
            // The notice stays visible until dismissNotice clears it in the store's notice flow.
            VpnButton(
                text = dismissLabel,
                onClick = store::dismissNotice,
                modifier = Modifier.padding(top = VpnSpacing.sm).tvFocusRing(LocalVpnButtonShape.current),
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
            )
        }
    }
}

// The no-subscription plan area: skeleton while the catalog loads, an error card (retryable when
// the reason allows it) when it fails, otherwise the plan cards. Crossfades between the three.
@Composable
private fun PlayPlanBlock(state: PlayPaywallState, store: StoreBilling, onSelect: (String) -> Unit) {
    val reduced = LocalReducedMotion.current
    // The crossfade is keyed on the plans value itself, so it animates only when the phase changes
    // between Loading, Unavailable and Ready. Reduced motion shortens it from 220 to 100
    // milliseconds.
    Crossfade(
        targetState = state.plans,
        animationSpec = tween(
            durationMillis = if (reduced) 100 else 220,
            easing = AnimationConstants.Easings.out,
        ),
        label = "play_paywall_plans",
    ) { plans ->
        when (plans) {
            PlayPaywallPlans.Loading ->
                SkeletonBox(height = PERIOD_SKELETON_HEIGHT, shape = VpnRadius.calloutShape, shimmer = rememberShimmer())

            is PlayPaywallPlans.Unavailable -> {
                // Store failure reasons are mapped to the shared app error type so that
                // AppErrorCard can render them.
                val e = store.provider.errorFor(plans.reason)
                // The retry handler is passed only for reasons marked retriable. Calling it
                // refreshes the catalog, which drives plans back through the normal path.
                AppErrorCard(e, onRetry = if (plans.reason.retriable) store::refreshCatalog else null)
            }

            // Cards are rebuilt only when the offers change.
            PlayPaywallPlans.Ready -> {
                val cards = remember(state.offers) { playPaywallCards(state.offers) }
                // The highlighted card comes from state.selected, which is the user's pick or the
                // default. It is not the raw saved id, so the default offer is highlighted even
                // before any tap.
                PaywallPlanOptions(cards, state.selected?.offer?.basePlanId, onSelect)
            }
        }
    }
}
