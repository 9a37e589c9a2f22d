/*
 * Supplies shared selection styling for paywall options: a selected fill, a 1.5 dp border and a
 * round check mark. Each piece reads its colors from vpnColors() at composition, so all three
 * follow the same palette and switch together on the selected flag.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01

private val SELECTION_BORDER = 1.5.dp
private val SELECTION_TICK_SIZE = 14.dp

/** Fill color for a selected paywall option. */
@Composable
fun paywallSelectedFill(): Color =
    vpnColors().accentContainer

/** Single-stroke border: accent ink when selected, outline otherwise. */
@Composable
fun paywallSelectionBorder(selected: Boolean): BorderStroke =
    BorderStroke(SELECTION_BORDER, if (selected) vpnColors().accentInk else vpnColors().outline)

@Composable
fun PaywallSelectionMark(
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = vpnColors()
    // Selected gives a solid accent circle, because fill and 1 dp ring share the accent color;
    // unselected leaves a transparent circle with a secondary-text ring.
    Box(
        modifier = modifier
            .size(VpnIconSize.md)
            .background(if (selected) colors.accent else Color.Transparent, CircleShape)
            .border(1.dp, if (selected) colors.accent else colors.textSecondary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The tick is composed only when selected, and its null contentDescription marks it as
        // decorative for accessibility services.
        if (selected) {
            Icon(
                imageVector = HugeIcons.Tick01,
                contentDescription = null,
                modifier = Modifier.size(SELECTION_TICK_SIZE),
                tint = colors.onAccent,
            )
        }
    }
}
