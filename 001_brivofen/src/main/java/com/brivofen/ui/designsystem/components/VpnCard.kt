/*
 * Builds a full-width card as a Column whose look depends on its arguments: a fill color, an
 * optional border, and optional tap handling. One remembered interaction source is passed both to
 * the clickable, which reports presses into it, and to pressScale, so the press feedback follows
 * taps. The order of the modifier chain decides what gets clipped, scaled and padded.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors

/**
 * The base card surface. An unspecified [color] falls back to the theme's surface color, and
 * [outlined] adds a 1dp divider-colored border. Pass [onClick] to make the whole card tappable
 * with press-scale(0.98) feedback.
 */
@Composable
fun VpnCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color = Color.Unspecified,
    outlined: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(VpnSpacing.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    val resolvedColor = if (color == Color.Unspecified) MaterialTheme.colorScheme.surface else color
    val borderMod =
        if (outlined) Modifier.border(1.dp, vpnColors().divider, VpnRadius.unifiedShape) else Modifier
    // Remembered so the same source survives recomposition; it is created even when the card is
    // not tappable.
    val interactionSource = remember { MutableInteractionSource() }
    // pressScale comes before clip so the whole clipped card is scaled; clip precedes background
    // so the fill takes the rounded shape.
    val base =
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.pressScale(0.98f, interactionSource) else Modifier)
            .clip(VpnRadius.unifiedShape)
            .background(resolvedColor)
            .then(borderMod)
            .then(
                if (onClick != null) {
                    // Placed after clip, so the indication is drawn inside the rounded shape.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ).padding(contentPadding)
    // Padding comes last, so it insets the content while the background, border and tap area still
    // cover the padded edge.
    Column(modifier = base, content = content)
}
