/*
 * Builds the billing parts of the products screen: a purchase call-to-action item and a
 * purchase-phase item for a lazy list, plus helpers that map plan periods to display names.
 * purchaseCtaItems and purchasePhaseItems each read a ProductsBillingModel and add at most one
 * keyed item, sending taps to ProductsBillingActions and its view model. The phase item picks
 * StorePurchasePhaseBlock or PurchasePhaseBlock by purchase source, and both switch on
 * PurchaseState to show progress, processing or failure cards. The day ranges here classify a
 * plan's period, so a length outside every range gets no name or month count.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_awaiting_check_cta
import com.brivofen.ui.resources.billing_awaiting_payment
import com.brivofen.ui.resources.billing_cta_to_payment
import com.brivofen.ui.resources.billing_cta_to_payment_plain
import com.brivofen.ui.resources.billing_details_unavailable
import com.brivofen.ui.resources.billing_extend_cta
import com.brivofen.ui.resources.billing_extend_note
import com.brivofen.ui.resources.billing_plan_monthly
import com.brivofen.ui.resources.billing_plan_semiannual
import com.brivofen.ui.resources.billing_plan_yearly
import com.brivofen.ui.resources.billing_polling
import com.brivofen.ui.resources.error_action_retry
import com.brivofen.ui.resources.play_sub_cta_note
import com.brivofen.ui.resources.play_sub_extend_note
import com.brivofen.ui.resources.products_plus_cta
import com.brivofen.ui.resources.products_plus_cta_note

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Inclusive day bounds for recognising a billing period; the gaps between the ranges, such as 32
 * to 149 days, match no period at all.
 */
private const val MONTHLY_PERIOD_MIN_DAYS = 28
private const val MONTHLY_PERIOD_MAX_DAYS = 31
private const val SEMIANNUAL_PERIOD_MIN_DAYS = 150
private const val SEMIANNUAL_PERIOD_MAX_DAYS = 200
private const val YEARLY_PERIOD_MIN_DAYS = 360
private const val YEARLY_PERIOD_MAX_DAYS = 372

/**
 * Each range includes both ends: 28 and 31 days both count as monthly, while 27 and 32 do not.
 */
internal val MONTHLY_PERIOD_DAYS: IntRange = MONTHLY_PERIOD_MIN_DAYS..MONTHLY_PERIOD_MAX_DAYS
internal val SEMIANNUAL_PERIOD_DAYS: IntRange = SEMIANNUAL_PERIOD_MIN_DAYS..SEMIANNUAL_PERIOD_MAX_DAYS
internal val YEARLY_PERIOD_DAYS: IntRange = YEARLY_PERIOD_MIN_DAYS..YEARLY_PERIOD_MAX_DAYS

private const val MONTHS_PER_SEMIANNUAL = 6
private const val MONTHS_PER_YEAR = 12

/**
 * These are compared with a store subscription's base plan id after lowercasing, so only lowercase
 * values here can ever match.
 */
private const val PLAY_BASE_PLAN_MONTHLY = "monthly"
private const val PLAY_BASE_PLAN_SEMIANNUAL = "semiannual"
private const val PLAY_BASE_PLAN_YEARLY = "yearly"

/**
 * A price counts as specified when it has a non-blank currency or a positive minor amount; a blank
 * currency with amount 0 is unspecified, and the payment button then uses the plain label with no
 * price.
 */
internal fun BillingPrice.isSpecified(): Boolean = currency.isNotBlank() || amountMinor > 0L

/**
 * Maps a period length in days to a plan name by testing the ranges in order; 30 gives the monthly
 * name, while 90 falls in no range and gives null.
 */
internal fun billingPeriodNameResource(periodDays: Int): StringResource? = when (periodDays) {
    in MONTHLY_PERIOD_DAYS -> Res.string.billing_plan_monthly
    in SEMIANNUAL_PERIOD_DAYS -> Res.string.billing_plan_semiannual
    in YEARLY_PERIOD_DAYS -> Res.string.billing_plan_yearly
    else -> null
}

/**
 * Names the plan from the store's base plan id rather than a day count, ignoring case, so "Yearly"
 * matches the yearly name; any other id gives null.
 */
internal val StoreSubscription.planNameResource: StringResource?
    get() = when (basePlanId.lowercase()) {
        PLAY_BASE_PLAN_MONTHLY -> Res.string.billing_plan_monthly
        PLAY_BASE_PLAN_SEMIANNUAL -> Res.string.billing_plan_semiannual
        PLAY_BASE_PLAN_YEARLY -> Res.string.billing_plan_yearly
        else -> null
    }

/**
 * Gives a month count only for semiannual and yearly periods: 182 days gives 6 and 365 gives 12,
 * while 30 days or any unmatched length gives null.
 */
internal val BillingPlan.periodMonths: Int?
    get() = when {
        periodDays in SEMIANNUAL_PERIOD_DAYS -> MONTHS_PER_SEMIANNUAL
        periodDays in YEARLY_PERIOD_DAYS -> MONTHS_PER_YEAR
        else -> null
    }

/**
 * Adds at most one list item keyed "purchase_cta"; which kind is chosen by overviewCtaOf for the
 * model.
 */
internal fun LazyListScope.purchaseCtaItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    val cta = overviewCtaOf(model)
    if (cta == OverviewCta.None) return
    // When plan details could not be loaded, shows a callout whose retry calls the view model's
    // refresh, marked busy while the subscription is still loading.
    if (cta == OverviewCta.RetryDetails) {
        item(key = "purchase_cta") {
            CalloutWithAction(
                message = stringResource(Res.string.billing_details_unavailable),
                actionLabel = stringResource(Res.string.error_action_retry),
                busy = model.state.subscriptionLoading,
                onAction = actions.viewModel::refresh,
                modifier = overviewItemModifier()
                    .padding(
                        start = horizontalPadding,
                        top = VpnSpacing.lg,
                        end = horizontalPadding,
                    ),
            )
        }
        // Returning here stops a second item with the same key from being added.
        return
    }
    item(key = "purchase_cta") {
        val extending = cta == OverviewCta.Extend
        // Store checkout is tested before extension, so a store extend gets the store extend note
        // and a non-store extend gets the billing extend note; the general note is used only when
        // neither applies.
        val ctaNoteRes = when {
            model.storeCheckout && extending -> Res.string.play_sub_extend_note
            model.storeCheckout -> Res.string.play_sub_cta_note
            extending -> Res.string.billing_extend_note
            else -> Res.string.products_plus_cta_note
        }
        Column(
            modifier = overviewItemModifier()
                .fillMaxWidth()
                .padding(
                    start = horizontalPadding,
                    top = VpnSpacing.lg,
                    end = horizontalPadding,
                ),
        ) {
            // The new-purchase and extend labels both open the paywall; only the button text
            // differs.
            VpnButton(
                text = stringResource(if (extending) Res.string.billing_extend_cta else Res.string.products_plus_cta),
                onClick = actions.onOpenPaywall,
                size = VpnButtonSize.Lg,
                fullWidth = true,
            )
            Text(
                text = stringResource(ctaNoteRes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.sm),
            )
        }
    }
}

/**
 * Adds at most one item keyed "purchase_phase", based on the purchase the model exposes as
 * visible.
 */
internal fun LazyListScope.purchasePhaseItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    val purchase = model.visiblePurchase
    // Idle and checking-out states add no item here.
    if (purchase == PurchaseState.Idle || purchase == PurchaseState.CheckingOut) return
    // An activated purchase gets its own card instead of a phase block.
    if (purchase == PurchaseState.Activated) {
        item(key = "purchase_phase") {
            BillingActivatedCard(
                onStatus = actions.viewModel::dismissPurchase,
                modifier = overviewItemModifier()
                    .padding(horizontal = horizontalPadding)
                    .padding(top = VpnSpacing.md),
                onInviteFriend = actions.onInviteFriend?.let { invite ->
                    {
                        // The purchase is dismissed before the invite runs, so the activated card
                        // is cleared on the way to inviting; without an invite action the card
                        // receives null and offers no invite.
                        actions.viewModel.dismissPurchase()
                        invite()
                    }
                },
            )
        }
        return
    }
    item(key = "purchase_phase") {
        // Both blocks below share this horizontal and top padding.
        val phaseModifier = overviewItemModifier()
            .padding(horizontal = horizontalPadding)
            .padding(top = VpnSpacing.md)
        if (model.purchaseSource == PurchaseSource.STORE) {
            StorePurchasePhaseBlock(
                purchase = purchase,
                // Prefer the store's own status check; fall back to the view model without one.
                onCheckStatus = actions.storeBilling?.let { it::checkStatus }
                    ?: actions.viewModel::refresh,
                onClose = actions.viewModel::dismissPurchase,
                modifier = phaseModifier,
            )
        } else {
            // No plan is passed, so this block's Idle and CheckingOut branch would draw nothing;
            // those states are already filtered out above.
            PurchasePhaseBlock(
                purchase = purchase,
                selectedPlan = null,
                viewModel = actions.viewModel,
                modifier = phaseModifier,
                resumePaymentUrl = model.state.resumePaymentUrl,
            )
        }
    }
}

/**
 * Shows the purchase phase for store checkouts; only polling, processing and failed states draw a
 * card, and every other state leaves the column empty.
 */
@Composable
internal fun StorePurchasePhaseBlock(
    purchase: PurchaseState,
    onCheckStatus: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        when (purchase) {
            is PurchaseState.AwaitingPayment -> Unit
            PurchaseState.CheckingOut,
            PurchaseState.Activated,
            -> Unit
            PurchaseState.Idle -> Unit
            PurchaseState.Polling -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_polling),
            )
            PurchaseState.Processing -> PurchaseProcessingCard(
                onCheckStatus = onCheckStatus,
                onClose = onClose,
            )
            is PurchaseState.Failed -> {
                val error = purchase.error
                // An error that ends the store attempt goes to the shared app error card; a null
                // error, or one that does not end the attempt, goes to the purchase failed card.
                // Both close through onClose.
                if (error != null && error.endsPlayAttempt) {
                    AppErrorCard(error = error, onDismiss = onClose)
                } else {
                    PurchaseFailedCard(error = error, onDismiss = onClose)
                }
            }
        }
    }
}

/**
 * Shows the purchase phase for the web payment flow, wiring each card's actions to the view model.
 */
@Composable
internal fun PurchasePhaseBlock(
    purchase: PurchaseState,
    selectedPlan: BillingPlan?,
    viewModel: BillingViewModel,
    modifier: Modifier = Modifier,
    resumePaymentUrl: String? = null,
) {
    // Holds a reopen action only when a resume URL exists, so cards offer reopening the payment
    // page only then; the URL itself is not passed to reopenPaymentPage.
    val reopenUrl = resumePaymentUrl?.let { viewModel::reopenPaymentPage }
    Column(modifier = modifier.fillMaxWidth()) {
        when (purchase) {
            PurchaseState.Idle, PurchaseState.CheckingOut ->
                if (selectedPlan != null) {
                    // With a specified price the label includes the formatted amount; otherwise
                    // the plain label is used.
                    val priceLabel = if (selectedPlan.price.isSpecified()) {
                        stringResource(
                            Res.string.billing_cta_to_payment,
                            formatMinorAmount(
                                selectedPlan.price.currency,
                                selectedPlan.price.amountMinor,
                            ),
                        )
                    } else {
                        stringResource(Res.string.billing_cta_to_payment_plain)
                    }
                    // Tapping starts a subscription, and the button shows loading while checkout
                    // is in progress.
                    VpnButton(
                        text = priceLabel,
                        onClick = viewModel::subscribe,
                        size = VpnButtonSize.Lg,
                        fullWidth = true,
                        loading = purchase == PurchaseState.CheckingOut,
                    )
                    Text(
                        text = stringResource(Res.string.products_plus_cta_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = VpnSpacing.sm),
                    )
                }
            is PurchaseState.AwaitingPayment -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_awaiting_payment),
                actionLabel = stringResource(Res.string.billing_awaiting_check_cta),
                onAction = viewModel::checkPaymentStatus,
                onSecondaryAction = reopenUrl,
                onDismiss = viewModel::abandonPurchase,
            )
            // Polling offers no status check, only reopening the payment page and abandoning.
            PurchaseState.Polling -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_polling),
                onSecondaryAction = reopenUrl,
                onDismiss = viewModel::abandonPurchase,
            )
            // Processing checks payment status and closes by abandoning the purchase, unlike the
            // failed card, which dismisses it.
            PurchaseState.Processing -> PurchaseProcessingCard(
                onCheckStatus = viewModel::checkPaymentStatus,
                onClose = viewModel::abandonPurchase,
                onSecondaryAction = reopenUrl,
            )
            // Nothing is drawn for an activated purchase; purchasePhaseItems shows
            // BillingActivatedCard for that state instead.
            PurchaseState.Activated -> Unit
            is PurchaseState.Failed -> PurchaseFailedCard(
                error = purchase.error,
                onDismiss = viewModel::dismissPurchase,
            )
        }
    }
}
