/*
 * Draws a segmented control for choosing one billing plan, with one equal-width segment per card
 * in list order. PaywallPeriodSwitch builds the rounded track and the radio-group semantics, and
 * PeriodSegment draws each card, highlighted when its id equals selectedPlanId. A tap only reports
 * that card's id through onSelect, so the caller must store the choice and pass it back before the
 * highlight moves.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_savings_label
import org.jetbrains.compose.resources.stringResource

/**
 * Used both as the track's inner padding and as the gap between segments, so the outer margin and
 * the gaps are equal.
 */
private val SWITCH_INSET: Dp = 4.dp

/**
 * Applied before the segment's padding, so this minimum height includes the vertical padding.
 */
private val SEGMENT_MIN_HEIGHT = 48.dp

@Composable
fun PaywallPeriodSwitch(
    cards: List<PlanCardModel>,
    selectedPlanId: String?,
    onSelect: (String) -> Unit,
) {
    val colors = vpnColors()
    // The row is clipped before the background is drawn, so the track takes the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Segments stretch to the height of the tallest one.
            .height(IntrinsicSize.Max)
            .clip(VpnRadius.unifiedShape)
            .background(colors.surfaceVariant)
            .padding(SWITCH_INSET)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(SWITCH_INSET),
        verticalAlignment = Alignment.Top,
    ) {
        // A null selectedPlanId highlights no segment, and cards that share an id are all
        // highlighted.
        cards.forEach { card ->
            PeriodSegment(
                card = card,
                selected = card.id == selectedPlanId,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onSelect = { onSelect(card.id) },
            )
        }
    }
}

@Composable
private fun PeriodSegment(
    card: PlanCardModel,
    selected: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    val colors = vpnColors()
    val shape = VpnRadius.unifiedShape
    Column(
        modifier = modifier
            .heightIn(min = SEGMENT_MIN_HEIGHT)
            .clip(shape)
            .then(
                if (selected) {
                    // The border is drawn with the same shape as the clip, so it follows the
                    // rounded corners.
                    Modifier
                        .background(paywallSelectedFill())
                        .border(paywallSelectionBorder(true), shape)
                } else {
                    // Unselected segments draw no fill or border, so the track colour shows
                    // through.
                    Modifier
                },
            )
            .selectable(selected = selected, role = androidx.compose.ui.semantics.Role.RadioButton, onClick = onSelect)
            .padding(horizontal = VpnSpacing.xs, vertical = VpnSpacing.sm),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = shortPeriodLabel(card.periodDays),
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) colors.textPrimary else colors.textSecondary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The savings line appears only when savingsPercent is set.
        card.savingsPercent?.let { percent ->
            Text(
                text = stringResource(Res.string.billing_savings_label, percent),
                style = MaterialTheme.typography.labelSmall,
                color = colors.accentInk,
                textAlign = TextAlign.Center,
            )
        }
    }
}
