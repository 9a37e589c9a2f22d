/*
 * Draws the paywall's billing plans as one radio-style group of selectable cards.
 * PaywallPlanOptions takes the cheapest monthly plan as a baseline and gets a savings value for
 * every plan from savingsPercent. It then draws one card per plan, longest period first. Selection
 * is not stored here: a card is selected when its id equals selectedPlanId, and tapping it passes
 * the id back through onSelect. Each card has a heading row (selection mark, period label,
 * optional savings badge) and, when a price is specified, a price row. A footnote about savings
 * appears only when at least one badge is shown.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.data.billing.BillingPlan
import com.brivofen.ui.designsystem.LocalVpnDarkTheme
import com.brivofen.ui.designsystem.VpnBrandStyle
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_per_month_hint
import com.brivofen.ui.resources.billing_period_days
import com.brivofen.ui.resources.billing_period_short_month
import com.brivofen.ui.resources.billing_period_short_semiannual
import com.brivofen.ui.resources.billing_period_short_year
import com.brivofen.ui.resources.billing_savings_explanation
import com.brivofen.ui.resources.billing_savings_label
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * One border width is used for both states, so only the brush changes when a card is selected: a
 * gradient when selected, a flat outline otherwise.
 */
private val PLAN_BORDER: Dp = 1.5.dp
/**
 * These alphas tint the selected card's wash. Each tint is composited over surfaceVariant below,
 * so every gradient stop is an opaque blend rather than a see-through colour.
 */
private const val PLAN_PEACH_ALPHA = 0.10f
private const val PLAN_ROSE_ALPHA = 0.12f
private const val PLAN_VIOLET_ALPHA = 0.13f

@Composable
fun PaywallPlanOptions(
    plans: List<BillingPlan>,
    selectedPlanId: String?,
    onSelect: (String) -> Unit,
) {
    // The baseline is the lowest amountMinor among plans whose periodDays falls in
    // MONTHLY_PERIOD_DAYS. It is null for an empty list or when no plan is monthly, and
    // savingsPercent then receives null as the baseline.
    val monthlyPlan = plans
        .filter { it.periodDays in MONTHLY_PERIOD_DAYS }
        .minByOrNull { it.price.amountMinor }
    // Keyed by plan id, so if two plans share an id the later one's value wins. A null value and
    // an absent key look the same to the lookup below: both give a card with no badge.
    val savingsByPlanId = plans.associate { plan ->
        plan.id to savingsPercent(plan, monthlyPlan)
    }
    // selectableGroup pairs with each card's selectable(role = RadioButton), so accessibility
    // services treat the cards as one single-choice set.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        // Cards are ordered by descending periodDays, for example 365, then 180, then 30. The sort
        // is stable, so plans with equal periods keep their input order.
        plans
            .sortedByDescending { it.periodDays }
            .forEach { plan ->
                PaywallPlanCard(
                    plan = plan,
                    savings = savingsByPlanId[plan.id],
                    selected = plan.id == selectedPlanId,
                    onSelect = { onSelect(plan.id) },
                )
            }
        // The footnote is tied to the same map as the badges, so it appears exactly when at least
        // one card shows a savings value.
        if (savingsByPlanId.values.any { it != null }) {
            Text(
                text = stringResource(Res.string.billing_savings_explanation),
                modifier = Modifier.padding(horizontal = VpnSpacing.xs),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun PaywallPlanCard(
    plan: BillingPlan,
    savings: Int?,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val colors = vpnColors()
    // The same shape is used for clip and for the Surface. Because clip comes before selectable,
    // the press ripple is cut to the rounded outline that the border draws.
    val shape = VpnRadius.unifiedShape
    // Selected card gets a subtle brand-gradient wash + gradient border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        shape = shape,
        color = colors.surfaceVariant,
        border = BorderStroke(
            width = PLAN_BORDER,
            brush = if (selected) VpnBrandStyle.selectionBorder(LocalVpnDarkTheme.current)
            else SolidColor(colors.outline),
        ),
    ) {
        // The wash is added through then() before padding, so the gradient covers the whole card,
        // including the padded margin. Unselected cards get the plain Modifier and show
        // surfaceVariant from the Surface.
        Column(
            modifier = Modifier
                .then(
                    if (selected) {
                        Modifier.background(
                            Brush.linearGradient(
                                listOf(
                                    VpnBrandStyle.peach.copy(alpha = PLAN_PEACH_ALPHA)
                                        .compositeOver(colors.surfaceVariant),
                                    VpnBrandStyle.rose.copy(alpha = PLAN_ROSE_ALPHA)
                                        .compositeOver(colors.surfaceVariant),
                                    VpnBrandStyle.violet.copy(alpha = PLAN_VIOLET_ALPHA)
                                        .compositeOver(colors.surfaceVariant),
                                ),
                            ),
                        )
                    } else {
                        Modifier
                    },
                )
                .padding(VpnSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
        ) {
            PlanCardHeading(plan.periodDays, savings, selected)
            // A plan whose price is not specified still shows its heading and can still be
            // selected, but it has no price row.
            if (plan.price.isSpecified()) PlanCardPrice(plan)
        }
    }
}

@Composable
private fun PlanCardHeading(periodDays: Int, savings: Int?, selected: Boolean) {
    // weight(1f) on the label takes the free width, which pushes the savings badge, when present,
    // to the trailing edge.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        PlanSelectionMark(selected)
        Text(
            text = shortPeriodLabel(periodDays),
            modifier = Modifier.weight(1f),
            color = vpnColors().textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The savings number is passed as the format argument of billing_savings_label. The badge
        // reuses accentInk for both its outline and its text.
        if (savings != null) {
            Text(
                text = stringResource(Res.string.billing_savings_label, savings),
                modifier = Modifier
                    .border(1.dp, vpnColors().accentInk, VpnRadius.badgeShape)
                    .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs),
                color = vpnColors().accentInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun PlanSelectionMark(selected: Boolean) {
    val colors = vpnColors()
    // Selected: a filled accent circle with a tick in onAccent. Unselected: an empty circle with a
    // textSecondary outline. The icon has a null contentDescription because the card's selectable
    // modifier already reports the selected state.
    Box(
        modifier = Modifier
            .size(VpnIconSize.md)
            .background(if (selected) colors.accent else Color.Transparent, CircleShape)
            .border(1.dp, if (selected) colors.accent else colors.textSecondary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(
                imageVector = HugeIcons.Tick01,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.onAccent,
            )
        }
    }
}

@Composable
private fun PlanCardPrice(plan: BillingPlan) {
    // FlowRow lets the per-month hint wrap onto its own line when the row is too narrow. When both
    // texts fit, SpaceBetween places the hint at the far end, bottom-aligned with the large total.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
        itemVerticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = formatMinorAmount(plan.price.currency, plan.price.amountMinor),
            color = vpnColors().textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineLarge,
        )
        // The hint appears only when periodMonths is non-null and greater than 1. Integer division
        // truncates: 5999 minor units over 6 months gives 999, and the remainder of 5 is dropped.
        plan.periodMonths?.takeIf { it > 1 }?.let { months ->
            Text(
                text = stringResource(
                    Res.string.billing_per_month_hint,
                    formatMinorAmount(plan.price.currency, plan.price.amountMinor / months),
                ),
                modifier = Modifier.padding(bottom = VpnSpacing.xxs),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The range checks run in order (monthly, then semiannual, then yearly) and the first match wins.
 * Any other length falls back to the plural days resource with periodDays as both quantity and
 * argument, so 7 days selects the form for 7 and inserts 7.
 */
@Composable
fun shortPeriodLabel(periodDays: Int): String = when (periodDays) {
    in MONTHLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_month)
    in SEMIANNUAL_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_semiannual)
    in YEARLY_PERIOD_DAYS -> stringResource(Res.string.billing_period_short_year)
    else -> pluralStringResource(Res.plurals.billing_period_days, periodDays, periodDays)
}
