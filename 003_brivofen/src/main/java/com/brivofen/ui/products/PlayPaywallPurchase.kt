/*
 * Renders the purchase area of a store paywall from a PlayPaywallState and a StoreBilling handle.
 * The top composable stacks a referral bonus banner and a trial note. It then shows either a
 * management action for resting non-plan frames or a phase block that crossfades between the
 * activated card and per-phase content. A purchase runs from the subscribe button through
 * startStorePurchase into store.purchase. Every close, dismiss or invite path on the activated,
 * processing and failed cards calls resetPurchaseState on the billing repository, so the shared
 * purchase state returns to rest. The error extensions at the end choose between the app error
 * card and the purchase-failed card.
 */
package com.brivofen.ui.products

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.referral.rememberQuotableReferralProgram
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_polling
import com.brivofen.ui.resources.play_paywall_subscribe
import com.brivofen.ui.trial.rememberTrialRunningForPurchase

import org.jetbrains.compose.resources.stringResource

/**
 * Needs a composition that provides LocalUiGraph, LocalIsTv, LocalReducedMotion and
 * LocalPurchaseChannel. Passing null for onInviteFriend means the activated card never gets an
 * invite callback.
 */
@Composable
fun PlayPaywallPurchase(
    state: PlayPaywallState,
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    // A null referral program gives no bonus banner, and it also drops onInviteFriend below,
    // because canInvite == true fails on null.
    val referral = rememberQuotableReferralProgram()
    val trialRunning = rememberTrialRunningForPurchase()
    val offering = state.offering
    // Every phase except Activated counts here, including Failed and Polling. So the banner and
    // trial note disappear only once activation happens.
    val beforeActivation = state.phase != PurchaseState.Activated
    Column {
        // The referee bonus banner only renders for a paid plan (a free-trial offer suppresses it)
        // and only before activation.
        PaywallReferralBonus(
            offering
                ?.takeIf { it.intro?.isFreeTrial != true }
                ?.let { referral?.refereeBonusFor(it.offer.planId) }
                ?.takeIf { beforeActivation },
        )
        // The copy set is picked per store provider, so the trial note wording follows the
        // provider.
        val copy = store.provider.copy
        // A null offering or a null intro both give false, which selects the plain trialNote text.
        val freeTrial = offering?.intro?.isFreeTrial == true
        // The note needs all three conditions: an offering, a running trial and a phase before
        // activation.
        PaywallTrialNote(
            visible = offering != null && trialRunning && beforeActivation,
            note = if (freeTrial) copy.trialNoteFreeTrial else copy.trialNote,
        )
        // Idle frames other than the plan list show the management action; otherwise the
        // purchase phase drives the area.
        if (state.phase == PurchaseState.Idle && state.content != PlayPaywallContent.Plans) {
            // For example, Idle with Managed content lands here. Idle with Plans content, or any
            // phase other than Idle whatever the content, goes to PlayPhaseBlock.
            PlayManageAction(state = state, store = store)
        } else {
            // The invite callback passes through only when the referral program reports canInvite.
            // Otherwise the activated card receives null.
            PlayPhaseBlock(
                state = state,
                store = store,
                onDismiss = onDismiss,
                onInviteFriend = onInviteFriend?.takeIf { referral?.canInvite == true },
            )
        }
        // Restore appears only on the plan list, and only while resting or after a failure.
        // In-flight phases such as CheckingOut or Polling hide it.
        if (
            store.restoreSupported &&
            state.content == PlayPaywallContent.Plans &&
            (state.phase == PurchaseState.Idle || state.phase is PurchaseState.Failed)
        ) {
            StoreRestoreAction(store = store, modifier = Modifier.padding(top = VpnSpacing.md))
        }
        // The legal footer is not shown on TV.
        if (!LocalIsTv.current) PaywallLegalFooter(inApp = !LocalPurchaseChannel.current.allowsExternalPayment)
    }
}

/**
 * Management action for a resting paywall: when the store is managed through a link, an optional
 * payment action comes ahead of the manage button; otherwise a plain-text management statement
 * for the active provider is shown.
 */
@Composable
private fun PlayManageAction(state: PlayPaywallState, store: StoreBilling) {
    // Only Managed content carries a store. Any other content falls back to the GOOGLE_PLAY
    // provider and has no store-specific actions.
    val managed = state.content as? PlayPaywallContent.Managed
    val provider = managed?.store?.provider ?: StoreProvider.GOOGLE_PLAY
    // The management mode decides between the button column and a plain statement.
    val management = currentStoreManagement(provider)
    // Both actions are null when the content is not Managed.
    val storeAction = managed?.let { storeCallActionOf(it.store) }
    val paymentAction = managed?.let { storePaymentActionOf(it.store) }
    if (management == StoreManagement.StoreLink) {
        Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
            // When a payment action exists it takes the primary slot, and the manage button below
            // drops to the Subdued style.
            if (paymentAction != null) {
                VpnButton(
                    text = stringResource(paymentAction.label),
                    onClick = remember(paymentAction, store) { { paymentAction.run(store) } },
                    size = VpnButtonSize.Lg,
                    fullWidth = true,
                )
            }
            // When storeAction is null, the label falls back to the provider's manageCta and the
            // click opens the subscription center with a null argument.
            VpnButton(
                text = stringResource(storeAction?.label ?: provider.copy.manageCta),
                onClick =
                    remember(storeAction, store) {
                        { storeAction?.run(store) ?: store.openSubscriptionCenter(null) }
                    },
                style = if (paymentAction != null) VpnButtonStyle.Subdued else VpnButtonStyle.Primary,
                size = VpnButtonSize.Lg,
                fullWidth = true,
            )
        }
    } else {
        // Modes other than StoreLink show only this statement, with no clickable action.
        Text(
            text = storeManagementText(management, provider),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Crossfades between the activated card and the content for the current purchase phase, and wires
 * reset-then-callback handlers.
 */
@Composable
private fun PlayPhaseBlock(
    state: PlayPaywallState,
    store: StoreBilling,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    // The repository is used only to reset the purchase state and to start purchases.
    val billing = LocalUiGraph.current.billingRepository
    val reduceMotion = LocalReducedMotion.current
    val phase = state.phase
    // The spec is remembered per reduceMotion value, so the lambda is rebuilt only when that
    // setting changes.
    val transition: AnimatedContentTransitionScope<PurchaseState>.() -> ContentTransform =
        remember(reduceMotion) {
            {
                // Reduced motion shortens both fades to 100 ms. Otherwise the fade-in takes 300 ms
                // and the fade-out 160 ms.
                val enter = if (reduceMotion) 100 else 300
                val exit = if (reduceMotion) 100 else 160
                val crossfade =
                    fadeIn(tween(enter, easing = AnimationConstants.Easings.out)) togetherWith
                        fadeOut(tween(exit, easing = AnimationConstants.Easings.out))
                // A null size transform means the container takes the new content's size without
                // an animated resize.
                crossfade using null
            }
        }
    // contentKey maps every non-activated phase to false. So Idle to CheckingOut to Polling
    // updates one content slot with no crossfade, and only entering or leaving Activated
    // crossfades.
    AnimatedContent(
        targetState = phase,
        transitionSpec = transition,
        contentKey = { it == PurchaseState.Activated },
        label = "play_paywall_purchase_phase",
    ) { animatedPhase ->
        if (animatedPhase == PurchaseState.Activated) {
            // Activated card with the TV initial focus; leaving it resets the purchase state.
            Box(modifier = Modifier.focusRequester(rememberTvInitialFocus())) {
                BillingActivatedCard(
                    onContinue =
                        remember(billing, onDismiss) {
                            {
                                // The reset runs before the caller's dismiss, so the shared
                                // purchase state is back at rest by the time onDismiss executes.
                                billing.resetPurchaseState()
                                onDismiss()
                            }
                        },
                    onInviteFriend =
                        onInviteFriend?.let { invite ->
                            remember(billing, invite) {
                                {
                                    // Same order as dismiss: the purchase state is reset before
                                    // the invite flow starts.
                                    billing.resetPurchaseState()
                                    invite()
                                }
                            }
                        },
                )
            }
        } else {
            // The subscribe handler is remembered on billing and store and forwards the plan and
            // offer ids unchanged.
            PlayPhaseContent(
                phase = animatedPhase,
                offering = state.offering,
                store = store,
                onSubscribe =
                    remember(billing, store) {
                        { basePlanId, offerId -> startStorePurchase(billing, store, basePlanId, offerId) }
                    },
                onReset = remember(billing) { { billing.resetPurchaseState() } },
            )
        }
    }
}

/**
 * Starts a store purchase and first clears any external attempt that is still in progress. For
 * example, source EXTERNAL with state Polling resets and then purchases. EXTERNAL with Failed
 * purchases directly, and any source other than EXTERNAL never resets.
 */
private fun startStorePurchase(
    billing: BillingRepository,
    store: StoreBilling,
    basePlanId: String,
    offerId: String?,
) {
    // An external purchase still in flight is cleared before the store purchase starts.
    val staleExternalAttempt =
        billing.purchaseSource.value == PurchaseSource.EXTERNAL &&
            when (billing.purchaseState.value) {
                // Resting or finished states leave nothing in flight to clear.
                PurchaseState.Idle,
                PurchaseState.Activated,
                is PurchaseState.Failed,
                -> false
                // In-flight states. Because this when is an expression with no else branch, a new
                // PurchaseState case must be classified here before the code compiles.
                PurchaseState.CheckingOut,
                PurchaseState.Polling,
                PurchaseState.Processing,
                is PurchaseState.AwaitingPayment,
                -> true
            }
    if (staleExternalAttempt) billing.resetPurchaseState()
    // The purchase is requested in every case, after the optional reset.
    store.purchase(basePlanId, offerId)
}

/**
 * Renders one non-activated purchase phase. Activated is handled by the caller.
 */
@Composable
private fun PlayPhaseContent(
    phase: PurchaseState,
    offering: PlayPaywallOffer?,
    store: StoreBilling,
    onSubscribe: (basePlanId: String, offerId: String?) -> Unit,
    onReset: () -> Unit,
) {
    // The contentKey above keeps all non-activated phases in one slot, so this flag survives phase
    // changes. It starts false and is never set back to false here.
    var leftIdle by remember { mutableStateOf(false) }
    // After any phase past Idle or CheckingOut, such as Failed, a later return to Idle gives the
    // subscribe button the TV initial focus.
    LaunchedEffect(phase) { if (phase != PurchaseState.Idle && phase != PurchaseState.CheckingOut) leftIdle = true }

    Column(modifier = Modifier.fillMaxWidth()) {
        when (phase) {
            PurchaseState.Idle,
            PurchaseState.CheckingOut,
            -> {
                // Without an offering, Idle and CheckingOut render nothing.
                if (offering != null) {
                    // CheckingOut shows the loading state, and the button's click guard turns
                    // presses into no-ops.
                    PlaySubscribeAction(
                        offering = offering,
                        provider = store.provider,
                        loading = phase == PurchaseState.CheckingOut,
                        takeTvFocus = leftIdle,
                        onSubscribe =
                            remember(offering, onSubscribe) {
                                { onSubscribe(offering.offer.basePlanId, offering.intro?.offerId) }
                            },
                    )
                }
            }

            is PurchaseState.AwaitingPayment -> {}

            PurchaseState.Polling -> {
                // Polling shows only a progress message and no action of its own.
                PurchaseProgressCard(stringResource(Res.string.billing_polling))
                // Give TV's first D-pad press a target on the paywall close control.
                TvFocusOnPaywallClose()
            }

            PurchaseState.Processing -> {
                // The processing card can re-check status through the store. Closing it resets the
                // purchase state.
                Box(modifier = Modifier.focusRequester(rememberTvInitialFocus())) {
                    PurchaseProcessingCard(onCheckStatus = store::checkStatus, onDismiss = onReset)
                }
            }

            is PurchaseState.Failed -> {
                Box(modifier = Modifier.focusRequester(rememberTvInitialFocus())) {
                    // The error may be null, and a null error goes to PurchaseFailedCard.
                    val error = phase.error
                    // For example, StoreDisabled or AppStoreUnavailable end the attempt and get
                    // the app error card with reset. Other billing errors get the purchase-failed
                    // card.
                    if (error?.endsPlayAttempt == true) {
                        AppErrorCard(error, onRetry = onReset)
                    } else {
                        PurchaseFailedCard(error, onReset)
                    }
                }
            }

            // Activated is rendered by PlayPhaseBlock before this content is composed.
            PurchaseState.Activated -> {}
        }
    }
}

/**
 * Subscribe button with a provider-aware terms line. On TV it also shows a fixed management line
 * and takes initial focus only when takeTvFocus is true.
 */
@Composable
private fun PlaySubscribeAction(
    offering: PlayPaywallOffer,
    provider: StoreProvider,
    loading: Boolean,
    takeTvFocus: Boolean,
    onSubscribe: () -> Unit,
) {
    val isTv = LocalIsTv.current
    // The click ignores presses while loading, so repeated presses during CheckingOut do not start
    // a second purchase.
    VpnButton(
        text = stringResource(Res.string.play_paywall_subscribe),
        onClick = remember(loading, onSubscribe) { { if (!loading) onSubscribe() } },
        modifier =
            Modifier
                .tvFocusRing(shape = LocalVpnButtonShape.current)
                .then(if (takeTvFocus) Modifier.focusRequester(rememberTvInitialFocus()) else Modifier),
        size = VpnButtonSize.Lg,
        fullWidth = true,
        loading = loading,
    )
    // Provider-aware terms line under the action; TV adds a static management line.
    Text(
        text = offering.termsText(provider),
        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
    if (isTv) {
        // This line always uses OnPhone with GOOGLE_PLAY, whatever the provider argument is.
        Text(
            text = storeManagementText(StoreManagement.OnPhone, StoreProvider.GOOGLE_PLAY),
            modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.xs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Billing errors that end a store purchase attempt. */
val AppError.endsPlayAttempt: Boolean
    get() =
        this is AppError.Billing.StoreNotSupported ||
            this is AppError.Billing.StoreOtherAccount ||
            this is AppError.Billing.StorePurchasePending ||
            this is AppError.Billing.StoreDisabled ||
            endsAppStoreAttempt

/**
 * App-store-side errors that also end a purchase attempt, folded into endsPlayAttempt so both
 * stores share one classification.
 */
private val AppError.endsAppStoreAttempt: Boolean
    get() =
        this is AppError.Billing.AppStoreOtherAccount ||
            this is AppError.Billing.AppStorePurchasePending ||
            this is AppError.Billing.AppStoreDisabled ||
            this is AppError.Billing.AppStoreNotAllowed ||
            this is AppError.Billing.AppStoreUnavailable ||
            this is AppError.Billing.AppStoreTransactionInvalid
