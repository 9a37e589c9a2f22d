package com.brivofen.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvBringIntoViewOnFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors

/**
 * Wraps a TV tile so it stays mouse/touch-clickable, scales on focus, and renders a focus ring
 * during D-pad navigation.
 */
@Composable
fun Modifier.tvFocusableCard(
    shape: Shape,
    onClick: () -> Unit,
    scaleOnFocus: Float = 1.05f,
): Modifier {
    // The same source goes to pressScale and clickable, so the press scale reacts to the presses
    // clickable reports; separate instances would leave it idle.
    val interactionSource = remember { MutableInteractionSource() }
    // both remembered so they keep a stable identity across recompositions
    val bringIntoView = remember { BringIntoViewRequester() }
    val bringIntoScope = rememberCoroutineScope()
    return this
        .pressScale(interactionSource = interactionSource)
        // the press scale and the focus scale stack
        .tvFocusRing(shape = shape, scaleOnFocus = scaleOnFocus)
        // scrolls a tile that gains focus while hidden in clipped content into view
        .tvBringIntoViewOnFocus(bringIntoView, bringIntoScope)
        .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
}
/**
 * A fixed-width tile with a remote-control focus ring and a column content slot. Its height grows
 * with the font scale (never below the base card height) so larger text still fits.
 */
@Composable
fun TvTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scales with fontScale but never shrinks: fontScale 1.3 gives 1.3 × cardHeight, while 0.85 is
    // raised to 1 and keeps the base cardHeight.
    val scaledHeight =
        TvHomeConstants.CardHeight * LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Padding comes last in the chain, so the fill covers the whole tile and only the content is
    // inset. SpaceBetween pins the first child to the top and the last to the bottom of the fixed
    // height.
    Column(
        modifier = modifier
            .width(TvHomeConstants.CardWidth)
            .height(scaledHeight)
            // shape passed up so the focus ring hugs the card's rounded corners
            .tvFocusableCard(shape = VpnRadius.unifiedShape, onClick = onClick)
            // clip visuals to the same rounded rect so the fill stops at the corners
            .clip(VpnRadius.unifiedShape)
            .background(vpnColors().surfaceVariant)
            .padding(VpnSpacing.lg),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
