package com.brivofen.ui.products

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.referral.rememberQuotableReferralProgram
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_polling
import com.brivofen.ui.resources.play_paywall_subscribe
import com.brivofen.ui.resources.play_paywall_trial_note
import com.brivofen.ui.resources.play_sub_manage_cta
import com.brivofen.ui.trial.rememberRunningTrialEnd
import org.jetbrains.compose.resources.stringResource

/**
 * The Google Play purchase block: referral bonus, trial note, the purchase
 * phase (or the subscription-center button) and the legal footer.
 */
@Composable
internal fun PlayPaywallPurchase(
    state: PlayPaywallState,
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    val referral = rememberQuotableReferralProgram()
    val trialEnd = rememberRunningTrialEnd()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The referee bonus for the offered plan, hidden once the purchase is activated.
        PaywallReferralBonus(
            state.offering
                ?.let { referral?.refereeBonusFor(it.offer.planId) }
                ?.takeIf { state.phase != PurchaseState.Activated },
        )
        // Shown only while a trial is running and the purchase is not yet activated.
        PaywallTrialNote(
            visible = state.offering != null && trialEnd != null && state.phase != PurchaseState.Activated,
            text = Res.string.play_paywall_trial_note,
        )
        // Idle with non-Plans content shows the subscription-center button instead of the phase
        // block. Only Managed content passes a manage URL; any other content passes null.
        if (state.phase == PurchaseState.Idle && state.content != PlayPaywallContent.Plans) {
            // Nothing to sell here: only the subscription-center button is offered.
            VpnButton(
                text = stringResource(Res.string.play_sub_manage_cta),
                onClick = {
                    store.openSubscriptionCenter(
                        (state.content as? PlayPaywallContent.Managed)?.store?.manageUrl,
                    )
                },
                size = VpnButtonSize.Lg,
                fullWidth = true,
            )
        } else {
            // The invite action is passed only when the referral program exists and allows
            // inviting, so the activated card gets null otherwise.
            PlayPhaseBlock(
                state = state,
                store = store,
                onDismiss = onDismiss,
                onInviteFriend = onInviteFriend?.takeIf { referral?.canInvite == true },
            )
        }
        // The legal footer shows only where the channel does not allow external payment.
        PaywallLegalFooter(
            visible = !LocalPurchaseChannel.current.allowsExternalPayment,
        )
    }
}

/**
 * The Google Play phase block: idle/in-flight/failed purchase content plus the
 * activation success card, faded between phases.
 */
@Composable
private fun PlayPhaseBlock(
    state: PlayPaywallState,
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    val billing = LocalUiGraph.current.billingRepository
    val reducedMotion = LocalReducedMotion.current
    // Only the Activated/not-Activated split is the content key, so moves between the other phases
    // swap in place and only entering or leaving Activated crossfades (100 ms each way with
    // reduced motion, otherwise 300 ms in and 160 ms out).
    AnimatedContent(
        targetState = state.phase,
        contentKey = { it == PurchaseState.Activated },
        transitionSpec = {
            val duration = if (reducedMotion) 100 else 300
            val exitDuration = if (reducedMotion) 100 else 160
            // Phase swaps crossfade; reduced motion shortens both sides.
            (
                fadeIn(tween(duration, easing = AnimationConstants.Easings.out)) togetherWith
                    fadeOut(tween(exitDuration, easing = AnimationConstants.Easings.out))
            ).using(null)
        },
        label = "play_paywall_purchase_phase",
    ) { phase ->
        if (phase == PurchaseState.Activated) {
            BillingActivatedCard(
                onDismiss =
                    {
                        // Clear the finished purchase before leaving.
                        billing.resetPurchaseState()
                        onDismiss()
                    },
                onInviteFriend =
                    onInviteFriend?.let { invite ->
                        {
                            // As with dismiss, the finished purchase is cleared before the invite
                            // flow opens.
                            billing.resetPurchaseState()
                            invite()
                        }
                    },
            )
        } else {
            // A null offering leaves Idle and CheckingOut with no subscribe button. The other
            // phases do not use it.
            val offering = state.offering
            PlayPhaseContent(
                phase = phase,
                offering = offering,
                store = store,
                onSubscribe = { basePlanId -> startStorePurchase(billing, store, basePlanId) },
                onReset = billing::resetPurchaseState,
            )
        }
    }
}

/**
 * Start a store checkout for [basePlanId], first clearing an external
 * purchase that is still in flight.
 */
private fun startStorePurchase(
    billing: BillingRepository,
    store: StoreBilling,
    basePlanId: String,
) {
    // Any phase after Idle and before a terminal state counts as in flight. The when is
    // exhaustive, so a new PurchaseState will not compile until it is placed on one side here.
    val externalInFlight =
        billing.purchaseSource.value == PurchaseSource.EXTERNAL &&
            when (billing.purchaseState.value) {
                PurchaseState.Idle, PurchaseState.Activated, is PurchaseState.Failed -> false
                PurchaseState.CheckingOut,
                is PurchaseState.AwaitingPayment,
                PurchaseState.Polling,
                PurchaseState.Processing,
                -> true
            }
    if (externalInFlight) {
        // A pending external checkout is cleared so its phase and source do not carry over onto
        // the Play purchase that starts next. A Play flow in flight, or a finished external one,
        // is left as it is.
        billing.resetPurchaseState()
    }
    store.purchase(basePlanId)
}

/**
 * The Play purchase phase content: the subscribe action, the progress and
 * processing cards, and the failure cards.
 */
@Composable
private fun PlayPhaseContent(
    phase: PurchaseState,
    offering: PlayPaywallOffer?,
    store: StoreBilling,
    onSubscribe: (String) -> Unit,
    onReset: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (phase) {
            // Idle and CheckingOut share one button, so it stays in place during checkout and only
            // switches to its loading state.
            PurchaseState.Idle, PurchaseState.CheckingOut ->
                offering?.let {
                    PlaySubscribeAction(
                        offering = it,
                        loading = phase == PurchaseState.CheckingOut,
                        onSubscribe = { onSubscribe(it.offer.basePlanId) },
                    )
                }
            is PurchaseState.AwaitingPayment -> Unit // nothing shown
            PurchaseState.Polling ->
                PurchaseProgressCard(message = stringResource(Res.string.billing_polling))
            PurchaseState.Processing ->
                PurchaseProcessingCard(
                    onCheckStatus = store::checkStatus,
                    onReset = onReset,
                )
            is PurchaseState.Failed -> {
                // A null error falls through to the failed-purchase card.
                val error = phase.error
                // Errors that end the Play attempt get the full error card; the rest the failed-purchase card.
                if (error != null && error.endsPlayAttempt) {
                    // Retry here resets the purchase state rather than starting a new checkout.
                    AppErrorCard(error = error, onRetry = onReset)
                } else {
                    PurchaseFailedCard(error = error, onReset = onReset)
                }
            }
            // Unreachable in practice, because PlayPhaseBlock renders Activated itself, but the
            // branch keeps the when exhaustive.
            PurchaseState.Activated -> Unit // handled by the caller
        }
    }
}

/**
 * The Play subscribe button plus the terms line naming the offer's price.
 */
@Composable
private fun PlaySubscribeAction(
    offering: PlayPaywallOffer,
    loading: Boolean,
    onSubscribe: () -> Unit,
) {
    VpnButton(
        text = stringResource(Res.string.play_paywall_subscribe),
        onClick = onSubscribe,
        size = VpnButtonSize.Lg,
        fullWidth = true,
        isLoading = loading,
    )
    // The terms line is built from the offer's period and its formatted price, so it always names
    // the price of the plan the button buys.
    Text(
        text = stringResource(offering.period.termsRes(), offering.offer.formattedPrice),
        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Whether this failure ends a Play purchase attempt, so it is shown with the
 * full error card instead of the failed-purchase card.
 */
val AppError.endsPlayAttempt: Boolean
    get() =
        this is AppError.Billing.StoreNotSupported ||
            this is AppError.Billing.StoreOtherAccount ||
            this is AppError.Billing.StorePurchasePending ||
            this is AppError.Billing.StoreDisabled
