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
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Gift
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.referral.rememberQuotableReferralProgram
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_paywall_subtitle
import com.brivofen.ui.resources.billing_paywall_title
import com.brivofen.ui.resources.referral_paywall_bonus

/**
 * Paywall with the backend plans, the referral bonus and the purchase flow.
 *
 * @param revalidateReferral when `true` (the default), the referral promo is revalidated while
 *   the paywall is shown. A parent that already revalidates it passes `false`.
 */
@Composable
fun PaywallScreen(
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)? = null,
    revalidateReferral: Boolean = true,
) {
    // TV shows the QR upgrade screen instead of the in-app purchase flow.
    if (LocalIsTv.current) {
        // Returning here means no view model, effects or referral state are created on TV.
        TvUpgradeQrScreen(onDismiss = onDismiss)
        return
    }

    val viewModel = rememberBillingViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val purchase by viewModel.purchase.collectAsStateWithLifecycle()
    // Reduced motion shortens or snaps the header animations below.
    val reduced = LocalReducedMotion.current
    // Tell the view model once that the paywall was shown.
    LaunchedEffect(Unit) { viewModel.onPaywallShown() }

    ReferralRevalidateEffect(revalidateReferral)
    val referral = rememberQuotableReferralProgram()

    // The paywall is a modal billing surface: the in-app notice popover must not layer over
    // it while it's open.
    val noticeCenter = LocalInAppNoticeCenter.current
    // This is keyed on the notice center, so a new center gets billingSurfaceShown after the old
    // one gets billingSurfaceHidden. Each shown call is paired with exactly one hidden call.
    DisposableEffect(noticeCenter) {
        noticeCenter?.billingSurfaceShown()
        onDispose { noticeCenter?.billingSurfaceHidden() }
    }

    PaywallPresentation(
        onDismiss,
        {
            // The header and the period block collapse once the purchase is activated.
            AnimatedVisibility(
                visible = purchase != PurchaseState.Activated,
                enter = fadeIn(fadeSpec(220, reduced)) +
                    expandVertically(
                        animationSpec = tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut),
                    ),
                exit = fadeOut(fadeSpec(120, reduced)) +
                    shrinkVertically(
                        animationSpec = tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut),
                    ),
            ) {
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    PaywallHeader()
                    Spacer(Modifier.height(VpnSpacing.xxl))

                    // Period choice: loading placeholder / retryable load error / the plan tiles.
                    PaywallPeriodBlock(state, viewModel)
                }
            }
        },
        { Spacer(Modifier.height(VpnSpacing.lg)) },
        {
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PaywallReferralBonus(
                    days = referralBonusDays(state, referral).takeIf { purchase != PurchaseState.Activated },
                )
                PaywallPhaseBlock(
                    state, purchase, viewModel,
                    onDismiss = onDismiss,
                    onInviteFriend = onInviteFriend?.takeIf { referral?.canInvite == true },
                )
                PaywallLegalFooter()
            }
            if (state.methodPickerVisible) {
                PaywallMethodPicker(state, viewModel)
            }
        },
    )
}

/**
 * The header: hero artwork, title and subtitle, left-aligned.
 */
@Composable
private fun PaywallHeader() {
    PaywallArtwork()
    Spacer(Modifier.height(VpnSpacing.lg))
    Text(
        text = stringResource(Res.string.billing_paywall_title),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Start,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        text = stringResource(Res.string.billing_paywall_subtitle),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Start,
        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.xs),
    )
}

/**
 * The period-choice slot: a skeleton of the tiles while loading, a retryable load-error card
 * when loading failed, or the tiles themselves once loaded. The phases crossfade.
 */
@Composable
private fun PaywallPeriodBlock(
    state: BillingUiState,
    viewModel: BillingViewModel,
) {
    val reduced = LocalReducedMotion.current
    // Phase discrimination: Loading beats Failed beats Ready.
    val plansError = state.plansError
    // The order of the branches matters. A plansError still set while plansLoading is true shows
    // the skeleton, not the error card.
    val phase = when {
        state.plansLoading -> PlansPhase.Loading
        plansError != null -> PlansPhase.Failed(plansError)
        else -> PlansPhase.Ready
    }
    Crossfade(
        targetState = phase,
        animationSpec = tween(
            if (reduced) 100 else 220,
            easing = AnimationConstants.Easings.out,
        ),
        label = "paywall_period_phase",
    ) { current ->
        when (current) {
            PlansPhase.Loading ->
                SkeletonBox(
                    height = PERIOD_SKELETON_HEIGHT,
                    shimmer = rememberShimmer(),
                    shape = VpnRadius.calloutShape,
                )
            is PlansPhase.Failed ->
                AppErrorCard(
                    error = current.error,
                    onRetry = viewModel::retryPlansLoad,
                )
            PlansPhase.Ready ->
                PaywallPlanOptions(
                    state.plans,
                    state.selectedPlanId,
                    viewModel::selectPlan,
                )
        }
    }
}

/** Which content the period slot is showing. */
private sealed interface PlansPhase {
    data object Loading : PlansPhase

    /**
     * Equality is by error, so a new error crossfades while the same error keeps the card in
     * place.
     */
    data class Failed(val error: AppError) : PlansPhase

    data object Ready : PlansPhase
}

/** Referee bonus days for the selected plan, once the plans have loaded without error. */
private fun referralBonusDays(
    state: BillingUiState,
    referral: ReferralProgram.Enabled?,
): Int? {
    // A selected plan id kept through a reload or failure shows no bonus until plans load cleanly.
    val shownPlanId = state.selectedPlanId
        ?.takeIf { !state.plansLoading && state.plansError == null }
    return shownPlanId?.let { referral?.refereeBonusFor(it) }
}

/**
 * The referral bonus slot. Stays mounted so the empty↔filled change animates instead of
 * inserting the pill; the gap below the pill lives inside it and leaves the layout with it.
 */
@Composable
private fun PaywallReferralBonus(days: Int?) {
    val reduced = LocalReducedMotion.current
    // With clip = false, the pill isn't clipped while the slot's height animates. A null target
    // renders nothing.
    AnimatedContent(
        targetState = days,
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = {
            (fadeIn(fadeSpec(220, reduced)) togetherWith fadeOut(fadeSpec(120, reduced))) using
                SizeTransform(clip = false) { _, _ ->
                    tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut)
                }
        },
        label = "paywall_referral_bonus",
    ) { bonusDays ->
        if (bonusDays != null) {
            ReferralBonusPill(bonusDays)
        }
    }
}

/** Accent pill announcing the referral bonus days. */
@Composable
private fun ReferralBonusPill(days: Int) {
    val colors = vpnColors()
    // The bottom padding comes before the background, so the gap stays uncoloured and disappears
    // along with the pill.
    Row(
        modifier = Modifier
            .padding(bottom = VpnSpacing.md)
            .fillMaxWidth()
            .background(colors.accentContainer, VpnRadius.calloutShape)
            .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = HugeIcons.Gift,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
            tint = colors.accentInk,
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        Text(
            text = pluralStringResource(Res.plurals.referral_paywall_bonus, days, days).withUnbreakableNumbers(),
            modifier = Modifier.weight(1f, fill = false),
            color = colors.onAccentContainer,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The savings % of `plan` against paying the monthly plan's rate for the same period, or
 *  `null` when it isn't a meaningful saving. */
fun savingsPercent(
    plan: BillingPlan,
    monthly: BillingPlan?,
): Int? {
    // A monthly (shortest-term) plan has no "vs a shorter period" saving — and an unpriced one
    // can't be compared either.
    if (monthly == null || plan.id == monthly.id) return null
    // A plan with no known period can't be compared per month.
    val months = plan.getPeriodMonths() ?: return null
    val monthlyTotalAtThisPeriod = monthly.price.amountMinor * months
    // A zero or negative total or plan price would give a meaningless ratio, and a zero total
    // would divide by zero.
    if (monthlyTotalAtThisPeriod <= 0L || plan.price.amountMinor <= 0L) return null
    // A plan that costs the same or more than the monthly total gets no badge, so the percent is
    // never negative.
    if (plan.price.amountMinor >= monthlyTotalAtThisPeriod) return null
    // Mixed-currency math is meaningless — skip rather than emit a nonsense "% off".
    if (!plan.price.currency.equals(monthly.price.currency, ignoreCase = true)) return null
    // Multiplying before dividing keeps precision, and integer division truncates. For example, a
    // monthly price of 999 and a 12-month plan at 8999 give a total of 11988, and (11988 - 8999) *
    // 100 / 11988 = 24.
    val percent = ((monthlyTotalAtThisPeriod - plan.price.amountMinor) * PERCENT_MAX / monthlyTotalAtThisPeriod).toInt()
    // Truncation can round a real but small saving (under 1%) down to 0, which is reported as
    // null, not "0% off".
    return percent.takeIf { it > 0 }
}

/** Payment method picker for the selected plan, showing its price when it has one. */
@Composable
private fun PaywallMethodPicker(
    state: BillingUiState,
    viewModel: BillingViewModel,
) {
    // This is null when nothing is selected or the selected id is no longer among the plans. The
    // picker then gets no price label.
    val plan = state.plans.firstOrNull { it.id == state.selectedPlanId }
    // A price that isn't specified is not formatted, so the picker shows no price.
    val priceLabel = plan?.price
        ?.takeIf { it.isSpecified() }
        ?.let { formatMinorAmount(it.currency, it.amountMinor) }
    PaymentMethodPicker(
        priceLabel,
        state.unavailablePaymentOptions,
        viewModel::payWith,
        viewModel::dismissMethodPicker,
    )
}

/** The purchase flow, switching to the activated card once the purchase is activated. */
@Composable
private fun PaywallPhaseBlock(
    state: BillingUiState,
    purchase: PurchaseState,
    viewModel: BillingViewModel,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
) {
    val reduced = LocalReducedMotion.current
    // "using null" drops the size transform, so a height change between the purchase phases jumps
    // instead of animating.
    AnimatedContent(
        targetState = purchase,
        transitionSpec = {
            val enterMs = if (reduced) 100 else 300
            val exitMs = if (reduced) 100 else 160
            val crossfade = fadeIn(tween(enterMs, easing = AnimationConstants.Easings.out)) togetherWith
                fadeOut(tween(exitMs, easing = AnimationConstants.Easings.out))
            crossfade using null
        },
        label = "paywall_purchase_phase",
        // Only the switch to or from the activated card animates; other phases share one slot.
        contentKey = { it == PurchaseState.Activated },
    ) { current ->
        if (current != PurchaseState.Activated) {
            // This is null when the selected id matches no loaded plan. PurchasePhaseBlock
            // receives that null.
            val plan = state.plans.firstOrNull { it.id == state.selectedPlanId }
            PurchasePhaseBlock(
                current, plan, viewModel,
                resumePaymentUrl = state.resumePaymentUrl,
            )
        } else {
            BillingActivatedCard(
                {
                    // Both exits from the activated card clear the purchase before leaving, so the
                    // paywall isn't left in the activated state.
                    viewModel.dismissPurchase()
                    onDismiss()
                },
                onInviteFriend = onInviteFriend?.let { invite ->
                    {
                        viewModel.dismissPurchase()
                        invite()
                    }
                },
            )
        }
    }
}

/** Height reserved for the plan tiles while they load. */
private val PERIOD_SKELETON_HEIGHT = 304.dp

private const val PERCENT_MAX = 100
