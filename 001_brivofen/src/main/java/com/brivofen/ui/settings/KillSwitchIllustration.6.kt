/*
 * Builds the parts of a decorative kill-switch illustration in Compose: a pill that grows with the
 * guide state, reusable layer and draw lambdas, and the phone screen content that stacks the app
 * background under MockScreens. The fade lambda depends on the offscreen layer. DstIn multiplies
 * the pixels already drawn, so without an isolated layer it would also erase whatever lies behind
 * the illustration. Semantics are cleared so screen readers skip the picture.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Shield01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.kill_switch_mock_on
import org.jetbrains.compose.resources.stringResource

/**
 * Height of the bottom fade band. At a density of 2 it is 36 px, ending at the bottom edge.
 * Content above the band stays fully opaque because the gradient clamps to black there.
 */
private val BOTTOM_FADE = 18.dp

/** Pill shown on the mock screen once the kill switch is on. */
@Composable
private fun DonePill(state: KillSwitchGuideState, modifier: Modifier) {
    val colors = vpnColors()
    // graphicsLayer comes first so the scale enlarges the fill, border and padding together.
    // background comes before border so the outline is drawn over the fill.
    Row(
        modifier = modifier
            .graphicsLayer {
                // The layer reads the guide state so the pill scales with it.
                val scale = 1f + 0.15f * state.doneScale
                scaleX = scale
                scaleY = scale
            }
            .background(colors.surface, VpnRadius.pillShape)
            .border(1.dp, colors.statusConnected, VpnRadius.pillShape)
            .padding(horizontal = VpnSpacing.md, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The shield has no content description because the text beside it carries the meaning.
        Icon(
            imageVector = HugeIcons.Shield01,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.statusConnectedInk,
        )
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 keeps the pill one line tall, however long the translated string is.
        Text(
            text = stringResource(Res.string.kill_switch_mock_on),
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// The illustration is decorative, so its semantics are cleared.
private val clearIllustrationSemantics: SemanticsPropertyReceiver.() -> Unit = {}

/**
 * Builds a new layer block that scales both axes equally around the layer's default center origin.
 */
private fun scaleIllustration(scale: Float): GraphicsLayerScope.() -> Unit = {
    scaleX = scale
    scaleY = scale
}

// Offscreen compositing so the DstIn fade below only masks this layer.
private val offscreenLayer: GraphicsLayerScope.() -> Unit = {
    compositingStrategy = CompositingStrategy.Offscreen
}

// Fades the bottom BOTTOM_FADE of the content out to transparent.
private val fadeBottomEdge: ContentDrawScope.() -> Unit = {
    drawContent()
    val fade = BOTTOM_FADE.toPx()
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Black,
            1f to Color.Transparent,
            startY = size.height - fade,
            endY = size.height,
        ),
        blendMode = BlendMode.DstIn,
    )
}

// Screen content of the phone frame: the app background under the mock screens.
private fun phoneScreenContent(state: KillSwitchGuideState): @Composable BoxScope.() -> Unit = {
    Box(Modifier.fillMaxSize().background(vpnColors().background))
    MockScreens(state)
}
