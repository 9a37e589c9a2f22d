/*
 * Renders the paywall's plan picker as a radio-style group of cards, longest period first, each
 * showing its period, price, a trial or renewal line and an optional badge with a per-month hint.
 * PaywallPlanOptions picks the best-value card and the card that takes the initial TV focus, then
 * hands each card to PlanCard. PlanCard animates its ring and glow toward the selection and splits
 * its content between PlanCardSummary and PlanCardTrailing. On the best-value card,
 * BestValueBanner is stacked above the row, and tuckedUnder pulls the row up so its rounded top
 * covers the banner's square bottom. Selection state belongs to the caller; a tap only reports the
 * plan id through onSelect.
 */
package com.brivofen.ui.products

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.star
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_intro_badge
import com.brivofen.ui.resources.billing_intro_caption
import com.brivofen.ui.resources.billing_per_month_hint
import com.brivofen.ui.resources.billing_plan_best_value
import com.brivofen.ui.resources.billing_savings_explanation
import com.brivofen.ui.resources.billing_savings_label
import com.brivofen.ui.resources.billing_trial_free_days
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Shared corner rounding for the plan cards and the best-value banner. */
private val PAYWALL_CARD_CORNER = 16.dp

/** Shared card shape. */
val PaywallCardShape: RoundedCornerShape = RoundedCornerShape(PAYWALL_CARD_CORNER)
/**
 * Width of the selection ring; only its colour animates, to transparent when unselected, so every
 * card keeps the same size whether selected or not.
 */
private val SELECTION_BORDER = 1.5.dp
/**
 * Blur radius of the accent shadow under each card row; its alpha animates between 0 and 0.45 with
 * the selection.
 */
private val CARD_GLOW_RADIUS = 18.dp

/** Height of the best-value banner row (before the tuck-under). */
private val BANNER_HEIGHT = 28.dp

/**
 * How far the plan card tucks up under the best-value banner. Same value as
 * the card corner radius.
 */
private val BANNER_TUCK = PAYWALL_CARD_CORNER

/** Glow pooled under the best-value banner. */
private val BANNER_GLOW_RADIUS = 16.dp
/**
 * Fixed alpha for the banner glow, unlike the card glow, which depends on the selection.
 */
private const val BANNER_GLOW_ALPHA = 0.55f

/**
 * Darkening factor for the banner's gradient ends. The accent fill is a
 * horizontal 3-stop sweep, darker at both ends.
 */
private const val BANNER_EDGE_DARKEN = 0.45f
/**
 * Size of the star icon in the banner.
 */
private val BANNER_ICON_SIZE = 14.dp

/** Scale of a focused plan card on TV. */
private const val TV_CARD_FOCUS_SCALE = 1.025f

/**
 * Selectable plan-card group, longest period first. The card with the highest
 * savings percent is flagged "best value" by a banner above it. A caption is
 * shown above the group when any plan has an intro offer, and an explanation
 * line below it when any card shows a savings badge.
 */
@Composable
fun PaywallPlanOptions(
    cards: List<PlanCardModel>,
    selectedPlanId: String?,
    onSelect: (String) -> Unit,
) {
    // sortedByDescending is stable, so plans with equal periodDays keep their input order; for
    // example, periods 30, 365 and 90 come out as 365, 90 and 30.
    val sorted = cards.sortedByDescending { it.periodDays }
    // Only plans with a savings percent compete. For example, 20 and 40 give the 40 card the
    // banner, and a tie goes to the first in sorted order, which is the longer period. If no plan
    // has savings, bestId is null and no banner is drawn.
    val bestId = sorted.filter { it.savingsPercent != null }
        .maxByOrNull { it.savingsPercent ?: 0 }?.id

    // The selected plan takes the initial TV focus.
    val tvInitialFocus = rememberTvInitialFocus()
    // The outer column holds the optional caption, the card group and the optional explanation
    // line.
    Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.md)) {
        if (sorted.any { it.intro != null }) {
            Text(
                text = stringResource(Res.string.billing_intro_caption),
                modifier = Modifier.fillMaxWidth(),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // selectableGroup makes accessibility services treat the cards as one radio group, which
        // pairs with Role.RadioButton on each card.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            sorted.forEach { card ->
                val selected = card.id == selectedPlanId
                // Only the selected card carries the focus requester; if selectedPlanId is null or
                // matches no card, no card gets it.
                PlanCard(
                    card = card,
                    selected = selected,
                    bestValue = card.id == bestId,
                    modifier = if (selected) Modifier.focusRequester(tvInitialFocus) else Modifier,
                    onSelect = { onSelect(card.id) },
                )
            }
        }
        // Cards with an intro offer show the intro discount instead of a savings label, so this
        // line appears only when at least one savings label is actually displayed.
        if (sorted.any { it.showsSavingsBadge }) {
            Text(
                text = stringResource(Res.string.billing_savings_explanation),
                modifier = Modifier.fillMaxWidth(),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws one card as a column holding the optional banner and the bordered row. The whole column is
 * the click target, so a tap on the banner also selects the plan.
 */
@Composable
private fun PlanCard(
    card: PlanCardModel,
    selected: Boolean,
    bestValue: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    val colors = vpnColors()
    // reduced is passed to tweenOrSnap for both animations, so the ring and the glow follow the
    // reduced-motion setting together.
    val reduced = LocalReducedMotion.current

    // Border colour and glow alpha both follow the selection.
    val ring by animateColorAsState(
        targetValue = if (selected) colors.accentInk else Color.Transparent,
        animationSpec = tweenOrSnap(300, reduced, AnimationConstants.Easings.out),
        label = "plan_ring",
    )
    // The glow alpha goes from 0 to 0.45 on selection, so unselected cards cast no visible shadow.
    val glow by animateFloatAsState(
        targetValue = if (selected) 0.45f else 0f,
        animationSpec = tweenOrSnap(300, reduced, AnimationConstants.Easings.out),
        label = "plan_glow",
    )

    // The interaction source drives the ripple drawn on the card row; the
    // selectable itself has no indication.
    val interaction = remember { MutableInteractionSource() }
    // indication is null on the selectable so that no ripple covers the banner. The same
    // interaction source feeds the row's indication, so the ripple stays inside the clipped card
    // shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .tvFocusRing(PaywallCardShape, TV_CARD_FOCUS_SCALE)
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                role = Role.RadioButton,
                onClick = onSelect,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // The banner comes first; the card row is then pulled up by
        // BANNER_TUCK so it overlaps the banner's lower part.
        if (bestValue) BestValueBanner()
        // Modifier order matters here. tuckedUnder comes first so the whole decorated row moves
        // up. dropShadow comes before clip so the glow is not cut off. border comes after
        // background and tileRim so the ring is drawn on top. padding is last so it insets only
        // the content.
        Row(
            modifier = (if (bestValue) Modifier.tuckedUnder(BANNER_TUCK) else Modifier)
                .fillMaxWidth()
                // Accent glow grows with selection; the border ring is drawn
                // over the background.
                .dropShadow(shape = PaywallCardShape, shadow = Shadow(radius = CARD_GLOW_RADIUS, color = colors.accent.copy(alpha = glow)))
                .clip(PaywallCardShape)
                .background(colors.surfaceVariant, PaywallCardShape)
                .tileRim(PaywallCardShape)
                .border(SELECTION_BORDER, ring, PaywallCardShape)
                .indication(interaction, ripple())
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The summary takes the remaining width, and the trailing column keeps its natural
            // width at the end of the row.
            PlanCardSummary(card = card, modifier = Modifier.weight(1f))
            PlanCardTrailing(card = card)
        }
    }
}

/**
 * Left side of a card: the period label, the intro price if there is one (otherwise the regular
 * price), and at most one hint line.
 */
@Composable
private fun PlanCardSummary(card: PlanCardModel, modifier: Modifier = Modifier) {
    val colors = vpnColors()
    Column(modifier = modifier) {
        // Period label, then the price (intro price if any), then the trial
        // or renewal line.
        val intro = card.intro
        Text(
            text = shortPeriodLabel(card.periodDays),
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        (intro?.price ?: card.price)?.let { price ->
            Text(
                text = price,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // A free trial wins over the renewal line. For example, an intro with freeTrialDays 7
        // shows the plural trial text and skips thenRes. Without an intro, neither line is shown.
        val trial = intro?.freeTrialDays?.let { days ->
            pluralStringResource(Res.plurals.billing_trial_free_days, days, days)
        }
        (trial ?: intro?.thenRes?.let { stringResource(it, intro.renewalPrice) })?.let { hint ->
            Text(
                text = hint,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Right side of a card. When an intro offer exists, only its discount can fill the badge, even if
 * savingsPercent is set; otherwise the savings label is used.
 */
@Composable
private fun PlanCardTrailing(card: PlanCardModel) {
    val colors = vpnColors()
    val intro = card.intro
    val badge = if (intro != null) {
        intro.discountPercent?.let { stringResource(Res.string.billing_intro_badge, it) }
    } else {
        card.savingsPercent?.let { stringResource(Res.string.billing_savings_label, it) }
    }
    // When there is neither a badge nor a per-month amount, nothing is emitted, so the summary
    // fills the row.
    if (badge == null && card.perMonthAmount == null) return
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
    ) {
        // The badge is outlined in accentInk with a pill shape, matching the selection ring
        // colour.
        badge?.let { text ->
            Text(
                text = text,
                modifier = Modifier
                    .border(1.dp, colors.accentInk, VpnRadius.pillShape)
                    .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xxs),
                color = colors.accentInk,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The per-month amount is passed into the string resource as its format argument.
        card.perMonthAmount?.let { amount ->
            Text(
                text = stringResource(Res.string.billing_per_month_hint, amount),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Matches the badge choice in PlanCardTrailing, where a savings label appears only on cards
 * without an intro offer.
 */
private val PlanCardModel.showsSavingsBadge: Boolean
    get() = intro == null && savingsPercent != null

/**
 * The "best value" flag above the best plan card: a horizontal 3-stop
 * gradient (darkened accent → accent → darkened accent) with rounded top
 * corners. The bottom corners are square; its bottom [BANNER_TUCK] is
 * covered by the card.
 */
@Composable
private fun BestValueBanner() {
    val colors = vpnColors()
    // The ends are the accent moved 45% of the way toward black, and the centre stop is the plain
    // accent.
    val edge = lerp(colors.accent, Color.Black, BANNER_EDGE_DARKEN)
    // Only the top corners are rounded; the square bottom corners are hidden under the tucked
    // card's rounded top.
    val bannerShape = RoundedCornerShape(topStart = PAYWALL_CARD_CORNER, topEnd = PAYWALL_CARD_CORNER)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = BANNER_HEIGHT + BANNER_TUCK)
            // Accent glow under the banner.
            .dropShadow(
                shape = bannerShape,
                shadow = Shadow(radius = BANNER_GLOW_RADIUS, color = colors.accent.copy(alpha = BANNER_GLOW_ALPHA)),
            )
            .background(
                brush = Brush.horizontalGradient(listOf(edge, colors.accent, edge)),
                shape = bannerShape,
            )
            // Content sits in the visible strip ABOVE the tuck zone.
            .padding(start = VpnSpacing.md, top = VpnSpacing.xxs, end = VpnSpacing.md, bottom = BANNER_TUCK),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text beside it carries the meaning for accessibility.
        Icon(
            imageVector = HugeIcons.star,
            contentDescription = null,
            modifier = Modifier.size(BANNER_ICON_SIZE),
            tint = colors.onAccent,
        )
        // weight with fill = false lets a long label shrink and wrap instead of pushing the icon
        // out, while a short label keeps its own width so the centred arrangement still applies.
        Text(
            text = stringResource(Res.string.billing_plan_best_value),
            modifier = Modifier
                .padding(start = VpnSpacing.xs)
                .weight(1f, fill = false),
            color = colors.onAccent,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Pulls the content up by [tuck] and shrinks its reported height by the same amount. */
private fun Modifier.tuckedUnder(tuck: Dp): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The tuck is converted to whole pixels once, so the upward offset and the height
        // reduction match exactly.
        val tuckPx = tuck.roundToPx()
        // The reported height shrinks by the tuck, and coerceAtLeast keeps it from going negative
        // for very short content. For example, a 72 dp row with a 16 dp tuck reports 56 dp, so the
        // next card is spaced from the row's visible bottom.
        layout(placeable.width, (placeable.height - tuckPx).coerceAtLeast(0)) {
            // A negative y draws the row 16 dp above its slot, over the bottom of the banner.
            placeable.place(0, -tuckPx)
        }
    }
