/*
 * Chooses which paywall to show for the current purchase channel and device, and builds the in-app
 * paywall for external payment. PaywallScreen reads the channel, the UI graph's store billing, and
 * the repository's purchase source and state. From these it routes to a TV, auto-open, external,
 * web-checkout or store paywall, or dismisses at once when none applies. It also rewraps the
 * free-allowance entry so that connecting closes the paywall first. The external path collects a
 * billing view model's state and purchase flows into a header, plan block, referral bonus, trial
 * note and purchase-phase block, all with animation lengths shortened under reduced motion.
 */
package com.brivofen.ui.products

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.gift
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.referral.rememberQuotableReferralProgram
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_paywall_subtitle
import com.brivofen.ui.resources.billing_paywall_title
import com.brivofen.ui.resources.referral_paywall_bonus
import com.brivofen.ui.resources.trial_paid_after_note
import com.brivofen.ui.trial.rememberRunningTrialEnd
import com.brivofen.ui.whitelist.FreeAllowanceEntry
import com.brivofen.ui.whitelist.FreeAllowancePayCallout
import com.brivofen.ui.whitelist.LocalFreeAllowanceEntry
import com.brivofen.ui.whitelist.isTransportFailure

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.StringResource

@Composable
fun PaywallScreen(
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)? = null,
    revalidateReferral: Boolean = true,
) {
    val channel = LocalPurchaseChannel.current
    val graph = LocalUiGraph.current
    val playBilling = graph.storeBilling

    val purchaseSource by graph.billingRepository.purchaseSource
        .collectAsStateWithLifecycle()
    val purchaseState by graph.billingRepository.purchaseState
        .collectAsStateWithLifecycle()
    // True whenever the repository's source is STORE and its state has left Idle. For example,
    // STORE with CheckingOut gives true, which suppresses the auto-opener below and lets store
    // billing through on channels that sell elsewhere too.
    val playAttemptInFlight = purchaseSource == PurchaseSource.STORE &&
        purchaseState != PurchaseState.Idle

    // Null when the graph has no store billing, or when the channel does not sell only through the
    // store and no store attempt is in flight.
    val store = playBilling
        ?.takeIf { channel.sellsOnlyThroughStore || playAttemptInFlight }

    val externalOpener = LocalOpenWebPlans.current
    val outerFreeAllowance = LocalFreeAllowanceEntry.current
    // Lets the wrapper remembered below call the newest onDismiss, because that remember is keyed
    // only on the outer entry and would otherwise keep a stale callback.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Wraps the enclosing free-allowance entry so connect first dismisses the paywall and then
    // runs the outer connect. It stays null when no outer entry is provided, and the wrapped value
    // is what every branch below sees.
    val freeAllowance = remember(outerFreeAllowance) {
        outerFreeAllowance?.let { outer ->
            FreeAllowanceEntry(
                offer = outer.offer,
                connect = {
                    currentOnDismiss()
                    outer.connect()
                },
            )
        }
    }
    CompositionLocalProvider(LocalFreeAllowanceEntry provides freeAllowance) {
        // The first match wins, so TV is chosen before any channel check. The store paywall is
        // reached only when the channel neither allows external payment nor sells on the website.
        when {
            LocalIsTv.current -> {
                TvPaywall(store, channel.allowsExternalPayment, onDismiss, onInviteFriend, revalidateReferral)
            }

            // With a web-plans opener, external payment allowed and no store attempt in flight,
            // nothing is drawn. The opener runs once, and then the paywall dismisses itself.
            externalOpener != null && channel.allowsExternalPayment && !playAttemptInFlight -> {
                LaunchedEffect(Unit) {
                    externalOpener()
                    onDismiss()
                }
            }

            // Reached when external payment is allowed but there is no opener, or a store attempt
            // is in flight.
            channel.allowsExternalPayment -> {
                ExternalPaywall(onDismiss, onInviteFriend, revalidateReferral)
            }

            // Passes the unfiltered store billing, so this variant receives it even when the
            // channel's flags would have nulled the filtered store.
            channel.sellsOnWebsite -> {
                WebCheckoutPaywall(playBilling, onDismiss, onInviteFriend, revalidateReferral)
            }

            store != null -> {
                PlayPaywall(store, onDismiss, onInviteFriend, revalidateReferral)
            }

            else -> {
                // No variant applies, so the screen closes itself on first composition instead of
                // staying empty.
                LaunchedEffect(Unit) { onDismiss() }
            }
        }
    }
}

@Composable
private fun ExternalPaywall(
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
    revalidateReferral: Boolean,
) {
    val vm = rememberBillingViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val purchase by vm.purchase.collectAsStateWithLifecycle()
    val reduced = LocalReducedMotion.current
    // Matched by id, and null when no loaded plan carries the selected id.
    val selectedPlan = state.plans.firstOrNull { it.id == state.selectedPlanId }
    val storeMethod = rememberStoreMethodOption(selectedPlan)
    // A held store offer is considered only while the purchase state is Idle. Any other state
    // drops it, so the plan and purchase flow return.
    val heldOffer = rememberStoreHeld()?.takeIf { purchase == PurchaseState.Idle }

    // Keyed on Unit, so the view model hears about the paywall once for each time this composable
    // enters composition.
    LaunchedEffect(Unit) { vm.onPaywallShown() }
    ReferralRevalidateEffect(revalidateReferral)
    val referral = rememberQuotableReferralProgram()
    val selectedRefereeBonus = referralBonusDays(state, referral)
    // The bonus is hidden after activation, so the pill animates away as the activated card
    // appears.
    val refereeBonusDays = selectedRefereeBonus.takeIf { purchase != PurchaseState.Activated }
    BillingSurfaceEffect()

    PaywallWindow(onDismiss) {
        ExternalPlansStep(vm, heldOffer, refereeBonusDays, storeMethod, onDismiss, onInviteFriend)
    }
}

@Composable
private fun ExternalPlansStep(
    vm: BillingViewModel,
    heldOffer: StoreHeld?,
    refereeBonusDays: Int?,
    storeMethod: StoreMethodOption?,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    // Collects the same flows as the caller on its own, so this step recomposes from the view
    // model directly rather than from passed values.
    val state by vm.state.collectAsStateWithLifecycle()
    val purchase by vm.purchase.collectAsStateWithLifecycle()
    val reduced = LocalReducedMotion.current
    val referral = rememberQuotableReferralProgram()
    // The body's plan content fades and collapses once the purchase activates, leaving the
    // footer's activated card. clip = false lets children draw outside the animating bounds.
    PaywallBody(onDismiss = onDismiss, offer = {
        AnimatedVisibility(
            visible = purchase != PurchaseState.Activated,
            enter = fadeIn(fadeSpec(220, reduced)) +
                expandVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.InOut), clip = false),
            exit = fadeOut(fadeSpec(120, reduced)) +
                shrinkVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.InOut), clip = false),
        ) {
            Column {
                PaywallHeader()
                Spacer(Modifier.height(VpnSpacing.xxl))
                // Hidden while a failed purchase is shown.
                if (purchase !is PurchaseState.Failed) {
                    // The callout is told whether the current plans error is a transport failure.
                    // It is left out entirely while the purchase state is Failed.
                    FreeAllowancePayCallout(
                        failed = state.plansError.isTransportFailure(),
                        modifier = Modifier.padding(bottom = VpnSpacing.lg),
                    )
                }
                // A held store offer replaces the plan carousel.
                heldOffer?.let { StoreManagedOffer(held = it) }
                    ?: PaywallPeriodBlock(state, vm)
            }
        }
    }, {}, purchase = {
        Column {
            // Without a held offer, the footer carries the bonus, trial note and purchase phase.
            // With one, only the legal footer remains.
            if (heldOffer == null) {
                PaywallReferralBonus(refereeBonusDays)
                // Shown only while a trial end is known and the purchase has not activated.
                PaywallTrialNote(
                    visible = rememberRunningTrialEnd() != null &&
                        purchase != PurchaseState.Activated,
                    note = Res.string.trial_paid_after_note,
                )
                // The invite is only offered when the referral program allows inviting.
                val showInvite = onInviteFriend != null && referral?.canInvite == true
                // The invite callback is passed only when both a callback exists and the referral
                // program reports canInvite; otherwise the block receives null.
                PaywallPhaseBlock(
                    state,
                    purchase,
                    vm,
                    onDismiss,
                    onInviteFriend.takeIf { showInvite },
                )
            }
            // The legal footer receives true exactly when the channel does not allow external
            // payment.
            PaywallLegalFooter(!LocalPurchaseChannel.current.allowsExternalPayment)
        }
        // Rendered outside the column; hidden while a held store offer is on screen.
        if (state.methodPickerVisible && heldOffer == null) {
            // Controlled by the state's methodPickerVisible flag and given the store method option
            // derived from the selected plan.
            PaywallMethodPicker(state, vm, storeMethod)
        }
    })
}

@Composable
fun PaywallHeader() {
    // On TV the artwork, its spacer and the subtitle are dropped, leaving only the title.
    val isTv = LocalIsTv.current
    if (!isTv) {
        PaywallArtwork()
        Spacer(Modifier.height(VpnSpacing.xl))
    }
    Text(
        stringResource(Res.string.billing_paywall_title),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    if (!isTv) {
        Text(
            stringResource(Res.string.billing_paywall_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.xs),
        )
    }
}

/**
 * Only Failed carries data; Loading and Ready are singletons.
 */
private sealed interface PlansPhase {
    data object Loading : PlansPhase

    data class Failed(
        val error: AppError,
    ) : PlansPhase

    data object Ready : PlansPhase
}

/**
 * Crossfades between a fixed-height skeleton, an error card and the plan
 * options as the plans load.
 */
@Composable
private fun PaywallPeriodBlock(state: BillingUiState, vm: BillingViewModel) {
    val reduced = LocalReducedMotion.current
    val plansError = state.plansError
    // Loading is checked before the error. If both plansLoading and plansError are set, for
    // example during a retry, the skeleton shows.
    val phase = when {
        state.plansLoading -> PlansPhase.Loading
        plansError != null -> PlansPhase.Failed(plansError)
        else -> PlansPhase.Ready
    }
    // The fade lasts 220 ms, or 100 ms under reduced motion, so the phases still crossfade rather
    // than snap.
    Crossfade(
        targetState = phase,
        animationSpec = tween(if (reduced) 100 else 220, easing = AnimationConstants.Easings.Out),
        label = "paywall_period_phase",
    ) { current ->
        when (current) {
            PlansPhase.Loading -> {
                // Occupies PERIOD_SKELETON_HEIGHT so the placeholder holds a fixed height until
                // plans arrive.
                SkeletonBox(
                    height = PERIOD_SKELETON_HEIGHT,
                    shape = VpnRadius.calloutShape,
                    shimmer = rememberShimmer(),
                )
            }

            is PlansPhase.Failed -> {
                // Retry goes through the view model. Its state then drives the phase back through
                // loading.
                AppErrorCard(
                    error = current.error,
                    onRetry = vm::refresh,
                )
            }

            PlansPhase.Ready -> {
                val plans = state.plans
                // Cards are rebuilt only when the plans value changes, not on every selection
                // change.
                val cards = remember(plans) { externalPlanCards(state.plans) }
                PaywallPlanOptions(
                    cards = cards,
                    selectedPlanId = state.selectedPlanId,
                    onSelect = vm::selectPlan,
                )
            }
        }
    }
}

private fun referralBonusDays(state: BillingUiState, referral: ReferralProgram.Enabled?): Int? {
    // The plan id counts only when plans are loaded without error. For example, a selected id
    // while plansLoading is true yields null; once loaded, a referee bonus of 7 for that id yields
    // 7.
    val shownPlanId = state.selectedPlanId.takeIf { !state.plansLoading && state.plansError == null }
    // Null when no plan id counts, when the referral program is null, or when it gives no bonus
    // for that id.
    return shownPlanId?.let { referral?.refereeBonusFor(it) }
}

/**
 * Animates the referral bonus pill in and out as [days] appears or clears.
 */
@Composable
fun PaywallReferralBonus(days: Int?) {
    val reduced = LocalReducedMotion.current
    // Keyed on the day count itself, so a change from 7 to 14 also crossfades. SizeTransform
    // animates the height between the old and new content.
    AnimatedContent(
        targetState = days,
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = {
            val easing = AnimationConstants.Easings.InOut
            (fadeIn(fadeSpec(220, reduced)) togetherWith
                fadeOut(fadeSpec(120, reduced))
                using SizeTransform(clip = false) { _, _ ->
                    tweenOrSnap(220, reduced, easing)
                })
        },
        label = "paywall_referral_bonus",
    ) { showDays ->
        if (showDays == null) {
            // A zero-height spacer stands in for null, so the size transform shrinks the pill's
            // height to nothing instead of cutting it off.
            Spacer(Modifier.fillMaxWidth())
        } else {
            ReferralBonusPill(days = showDays)
        }
    }
}

/**
 * A pill on the accent container tint with a gift icon in accent ink.
 */
@Composable
internal fun ReferralBonusPill(days: Int) {
    val colors = vpnColors()
    // The outer bottom padding sits outside the tinted background. The inner padding, applied
    // after the background, insets the icon and text inside the pill.
    Row(
        modifier = Modifier
            .padding(bottom = VpnSpacing.md)
            .fillMaxWidth()
            .background(colors.accentContainer, VpnRadius.calloutShape)
            .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            HugeIcons.gift,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
            tint = colors.accentInk,
        )
        // The text that follows takes weight(1f, fill = false), so it wraps within the width left
        // after the icon without stretching when short.
        Spacer(Modifier.width(VpnSpacing.sm))
        // Keeps the day count attached to its words when the text wraps.
        Text(
            text = pluralStringResource(Res.plurals.referral_paywall_bonus, days, days).withUnbreakableNumbers(),
            modifier = Modifier.weight(1f, fill = false),
            color = colors.onAccentContainer,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Animates [note] in and out with [visible].
 */
@Composable
fun PaywallTrialNote(visible: Boolean, note: StringResource) {
    val reduced = LocalReducedMotion.current
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(fadeSpec(220, reduced)) +
            expandVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.InOut)),
        exit = fadeOut(fadeSpec(120, reduced)) +
            shrinkVertically(tweenOrSnap(220, reduced, AnimationConstants.Easings.InOut)),
    ) {
        // The bottom padding sits inside the animated content, so the gap collapses along with the
        // note.
        Text(
            stringResource(note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth().padding(bottom = VpnSpacing.md),
        )
    }
}

/**
 * The purchase-phase section: the activated card once a purchase completes,
 * the store purchase status while a store purchase is under way, and the
 * regular purchase phase otherwise.
 */
@Composable
private fun PaywallPhaseBlock(
    state: BillingUiState,
    purchase: PurchaseState,
    vm: BillingViewModel,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    val graph = LocalUiGraph.current
    val purchaseSource by graph.billingRepository.purchaseSource
        .collectAsStateWithLifecycle()
    val reduced = LocalReducedMotion.current
    // contentKey maps every non-activated state to one key. Moves among Idle, CheckingOut or
    // Failed recompose in place, and only entering or leaving Activated crossfades, with no size
    // transform.
    AnimatedContent(
        targetState = purchase,
        contentKey = { it == PurchaseState.Activated },
        transitionSpec = {
            val enterMs = if (reduced) 100 else 300
            val exitMs = if (reduced) 100 else 160
            fadeIn(tween(enterMs, easing = AnimationConstants.Easings.Out)) togetherWith
                fadeOut(tween(exitMs, easing = AnimationConstants.Easings.Out)) using null
        },
        label = "paywall_purchase_phase",
    ) { activated ->
        if (activated == PurchaseState.Activated) {
            // Closing the card acknowledges the activation first.
            val dismiss = remember(vm, onDismiss) {
                { vm.dismissPurchase(); onDismiss() }
            }
            val invite = onInviteFriend?.let { invite ->
                remember(vm, invite) { { vm.dismissPurchase(); invite() } }
            }
            BillingActivatedCard(onContinue = dismiss, onInviteFriend = invite)
        } else if (purchaseSource != PurchaseSource.STORE ||
            activated == PurchaseState.Idle || activated == PurchaseState.CheckingOut
        ) {
            // Reached for any non-store source, and for store purchases still Idle or CheckingOut.
            // For example, a STORE source with a Failed state falls through to the store status
            // block below.
            val plan = state.plans.firstOrNull { it.id == state.selectedPlanId }
            PurchasePhaseBlock(
                purchase = activated,
                selectedPlan = plan,
                viewModel = vm,
                resumePaymentUrl = state.resumePaymentUrl,
            )
        } else {
            // Reads graph.storeBilling at call time, so the recheck does nothing when the graph
            // has no store billing.
            val recheck: () -> Unit = remember(graph) {
                { graph.storeBilling?.checkStatus() }
            }
            // The third argument, passed by position, is the view model's dismissPurchase.
            StorePurchasePhaseBlock(
                purchase = activated,
                onCheckStatus = recheck,
                vm::dismissPurchase,
            )
        }
    }
}

/**
 * The placeholder height used by the plan block while plans load.
 */
val PERIOD_SKELETON_HEIGHT = 304.dp
