/*
 * Builds the purchase parts of the products screen's billing list and sorts plan lengths in days
 * into named periods. purchaseCtaItems asks overviewCtaOf which single action to show.
 * purchasePhaseItems switches on model.purchase: it shows the activated card itself and hands the
 * in-between phases to PurchasePhaseBlock with no selected plan. Every click goes to
 * BillingViewModel methods or to the callbacks in ProductsBillingActions, and no mutable state is
 * kept in this code. Each item has a fixed key, so the list keeps the same slot while its content
 * changes with the phase.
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
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.billing.PurchaseState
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
import com.brivofen.ui.resources.products_plus_cta
import com.brivofen.ui.resources.products_plus_cta_note
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The day ranges built from these bounds are inclusive: a 30-day plan counts as monthly, 180 days
 * as semiannual and 365 as yearly. Lengths in the gaps, such as 32..149, 201..359 or anything
 * above 372, match no period.
 */
private const val MONTHLY_PERIOD_MIN_DAYS = 28

private const val MONTHLY_PERIOD_MAX_DAYS = 31

private const val SEMIANNUAL_PERIOD_MIN_DAYS = 150

private const val SEMIANNUAL_PERIOD_MAX_DAYS = 200

private const val YEARLY_PERIOD_MIN_DAYS = 360

private const val YEARLY_PERIOD_MAX_DAYS = 372

val MONTHLY_PERIOD_DAYS = MONTHLY_PERIOD_MIN_DAYS..MONTHLY_PERIOD_MAX_DAYS

/**
 * A price counts as specified when its currency is not blank or its amount is positive. A blank
 * currency with a zero or negative amount is unspecified, and the payment button then uses the
 * plain label without a price.
 */
fun BillingPrice.isSpecified(): Boolean = currency.isNotBlank() || amountMinor > 0L

val SEMIANNUAL_PERIOD_DAYS = SEMIANNUAL_PERIOD_MIN_DAYS..SEMIANNUAL_PERIOD_MAX_DAYS

val YEARLY_PERIOD_DAYS = YEARLY_PERIOD_MIN_DAYS..YEARLY_PERIOD_MAX_DAYS

/**
 * Returns the name of the range that contains periodDays, or null when none does; for example 90
 * days gives null. The ranges do not overlap, so the order of the branches does not change the
 * result.
 */
fun billingPeriodNameResource(periodDays: Int): StringResource? = when (periodDays) {
    in MONTHLY_PERIOD_DAYS -> Res.string.billing_plan_monthly
    in SEMIANNUAL_PERIOD_DAYS -> Res.string.billing_plan_semiannual
    in YEARLY_PERIOD_DAYS -> Res.string.billing_plan_yearly
    else -> null
}

/**
 * Gives a month count only for semiannual (6) and yearly (12) plans. A 30-day monthly plan yields
 * null, the same as an unmatched length, so this value alone cannot tell a monthly plan from an
 * unknown one.
 */
val BillingPlan.periodMonths: Int?
    get() = when (periodDays) {
        in SEMIANNUAL_PERIOD_DAYS -> MONTHS_PER_SEMIANNUAL
        in YEARLY_PERIOD_DAYS -> MONTHS_PER_YEAR
        else -> null
    }

private const val MONTHS_PER_SEMIANNUAL = 6

private const val MONTHS_PER_YEAR = 12

/**
 * The purchase-CTA item: either the single context-aware action (extend / get plus) or a retry
 * when the billing details aren't loaded. See [overviewCtaOf]. The click handlers arrive via
 * [actions].
 */
fun LazyListScope.purchaseCtaItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    // overviewCtaOf picks the case. None adds no item, so nothing is rendered at this position.
    when (val cta = overviewCtaOf(model)) {
        OverviewCta.None -> Unit
        // Both item branches use the key "purchase_cta", so switching between retry and extend or
        // get-plus reuses one list slot. The retry button shows loading while subscriptionLoading
        // is true, which covers the refresh it starts.
        OverviewCta.RetryDetails -> item(key = "purchase_cta") {
            CalloutWithAction(
                text = stringResource(Res.string.billing_details_unavailable),
                actionLabel = stringResource(Res.string.error_action_retry),
                loading = model.state.subscriptionLoading,
                action = actions.viewModel::refresh,
                modifier = overviewItemModifier()
                    .padding(start = horizontalPadding, end = horizontalPadding, top = VpnSpacing.lg),
            )
        }
        OverviewCta.Extend, OverviewCta.GetPlus -> item(key = "purchase_cta") {
            // Only the button label and the note text depend on extend. Both cases open the
            // paywall through onOpenPaywall.
            val extend = cta == OverviewCta.Extend
            Column(
                modifier = overviewItemModifier()
                    .fillMaxWidth()
                    .padding(start = horizontalPadding, end = horizontalPadding, top = VpnSpacing.lg),
            ) {
                VpnButton(
                    text = stringResource(
                        if (extend) Res.string.billing_extend_cta else Res.string.products_plus_cta,
                    ),
                    onClick = actions.onOpenPaywall,
                    size = VpnButtonSize.Lg,
                    fullWidth = true,
                )
                Text(
                    text = stringResource(
                        if (extend) Res.string.billing_extend_note else Res.string.products_plus_cta_note,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
                )
            }
        }
    }
}

/**
 * The purchase-phase item: nothing while idle or checking out, the activated card once the
 * purchase went through, and [PurchasePhaseBlock] for every phase in between.
 */
fun LazyListScope.purchasePhaseItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    when (val purchase = model.purchase) {
        // Nothing is added for these phases. PurchasePhaseBlock would show only a plan's payment
        // button here, and this caller has no plan to pass.
        PurchaseState.Idle, PurchaseState.CheckingOut -> Unit
        PurchaseState.Activated -> item(key = "purchase_phase") {
            // The arguments are positional: dismiss action, modifier, then the invite callback.
            // That callback is null when onInviteFriend is null, so the card then gets no invite
            // action.
            BillingActivatedCard(
                actions.viewModel::dismissPurchase,
                overviewItemModifier()
                    .padding(horizontal = horizontalPadding)
                    .padding(top = VpnSpacing.md),
                // Inviting a friend also dismisses the activated state.
                actions.onInviteFriend?.let { invite ->
                    {
                        // Dismissal runs before invite(), so the activated state is cleared before
                        // the invite flow starts.
                        actions.viewModel.dismissPurchase()
                        invite()
                    }
                },
            )
        }
        else -> item(key = "purchase_phase") {
            // selectedPlan is null because Idle and CheckingOut are handled above and never reach
            // this branch. The remaining phases do not use a plan.
            PurchasePhaseBlock(
                purchase = purchase,
                selectedPlan = null,
                viewModel = actions.viewModel,
                resumePaymentUrl = model.state.resumePaymentUrl,
                modifier = overviewItemModifier()
                    .padding(horizontal = horizontalPadding)
                    .padding(top = VpnSpacing.md),
            )
        }
    }
}

/**
 * The billing block for the current purchase phase:
 *   - Idle / CheckingOut: the payment CTA for [selectedPlan] plus a note.
 *   - AwaitingPayment: progress card with a status check, reopen and cancel.
 *   - Polling: progress card with reopen and cancel.
 *   - Processing: processing card with a status check, cancel and reopen.
 *   - Failed: error card that dismisses the purchase.
 *   - Activated: nothing.
 * It only wires callbacks; all state lives in [viewModel].
 */
@Composable
fun PurchasePhaseBlock(
    purchase: PurchaseState,
    /** The plan the CTA pays for; null hides the CTA. */
    selectedPlan: BillingPlan?,
    viewModel: BillingViewModel,
    modifier: Modifier = Modifier,
    /** When set, the progress cards offer to reopen the payment page. */
    resumePaymentUrl: String? = null,
) {
    // The URL itself is not passed on; it only decides whether reopening is offered. Without it,
    // reopen is null and the progress cards get no reopen action.
    val reopen = if (resumePaymentUrl != null) viewModel::reopenPaymentPage else null
    Column(modifier = modifier.fillMaxWidth()) {
        when (purchase) {
            PurchaseState.Idle, PurchaseState.CheckingOut -> {
                if (selectedPlan != null) {
                    // With a specified price, the label includes the amount formatted from its
                    // minor units and currency. Otherwise the plain label is used.
                    val label = if (selectedPlan.price.isSpecified()) {
                        stringResource(
                            Res.string.billing_cta_to_payment,
                            formatMinorAmount(selectedPlan.price.currency, selectedPlan.price.amountMinor),
                        )
                    } else {
                        stringResource(Res.string.billing_cta_to_payment_plain)
                    }
                    // loading is true only in CheckingOut, so the same button shows progress
                    // during checkout instead of being replaced.
                    VpnButton(
                        text = label,
                        onClick = viewModel::subscribe,
                        size = VpnButtonSize.Lg,
                        fullWidth = true,
                        loading = purchase == PurchaseState.CheckingOut,
                    )
                    Text(
                        text = stringResource(Res.string.products_plus_cta_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
                    )
                }
            }
            is PurchaseState.AwaitingPayment -> PurchaseProgressCard(
                text = stringResource(Res.string.billing_awaiting_payment),
                checkLabel = stringResource(Res.string.billing_awaiting_check_cta),
                onCheck = viewModel::checkPaymentStatus,
                onReopenPayment = reopen,
                onCancelPurchase = viewModel::abandonPurchase,
            )
            // Unlike AwaitingPayment, polling offers no manual status check, only reopen and
            // cancel.
            PurchaseState.Polling -> PurchaseProgressCard(
                text = stringResource(Res.string.billing_polling),
                onReopenPayment = reopen,
                onCancelPurchase = viewModel::abandonPurchase,
            )
            // Processing uses its own card, which also wires status check, cancel and the optional
            // reopen.
            PurchaseState.Processing -> {
                PurchaseProcessingCard(
                    onCheck = viewModel::checkPaymentStatus,
                    onCancel = viewModel::abandonPurchase,
                    onReopen = reopen,
                )
            }
            is PurchaseState.Failed -> PurchaseFailedCard(
                purchase.error,
                viewModel::dismissPurchase,
            )
            // Activated renders nothing here. purchasePhaseItems shows BillingActivatedCard for
            // that phase and never calls this block with it.
            PurchaseState.Activated -> Unit
        }
    }
}
