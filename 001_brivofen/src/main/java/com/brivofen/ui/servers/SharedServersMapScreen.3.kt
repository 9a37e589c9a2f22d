/*
 * Draws a column of two circular map zoom buttons, plus above minus, that call zoomBy on the given
 * MapCameraControl with +0.75 or -0.75. When the control is null both buttons are disabled and
 * their icons are dimmed. Each button is a 44dp clickable box with a 36dp translucent circle
 * inside, and one interaction source drives both the click and the circle's press scale. The plus
 * and minus glyphs are drawn as rounded strokes on a Canvas rather than loaded from resources.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.map_zoom_in_cd
import com.brivofen.ui.resources.map_zoom_out_cd
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun MapCardZoomControls(
    cameraControl: MapCameraControl?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembering keyed on cameraControl keeps the same lambda across recompositions until the
        // control instance changes; with a null control the call yields Unit and does nothing.
        val onZoomIn = remember(cameraControl) { { cameraControl?.zoomBy(0.75) ?: Unit } }
        MapCardControlButton(
            onClick = onZoomIn,
            contentDescription = stringResource(Res.string.map_zoom_in_cd),
            enabled = cameraControl != null,
            content = { tint -> ZoomInIcon(tint = tint, modifier = Modifier.size(20.dp)) }
        )
        val onZoomOut = remember(cameraControl) { { cameraControl?.zoomBy(-0.75) ?: Unit } }
        MapCardControlButton(
            onClick = onZoomOut,
            contentDescription = stringResource(Res.string.map_zoom_out_cd),
            enabled = cameraControl != null,
            content = { tint -> ZoomOutIcon(tint = tint, modifier = Modifier.size(20.dp)) }
        )
    }
}

@Composable
private fun MapCardControlButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Color) -> Unit
) {
    val colors = vpnColors()
    // The same source is passed to clickable and to pressScale, so pressing anywhere in the 44dp
    // box scales the inner circle.
    val interactionSource = remember { MutableInteractionSource() }
    // Disabled state only dims the tint to 38% alpha; the clickable itself is turned off through
    // its enabled flag.
    val tint = if (enabled) colors.textPrimary else colors.textPrimary.copy(alpha = 0.38f)
    // Separate name so the semantics block can assign the receiver's contentDescription property
    val accessibilityLabel = contentDescription
    // Remembered per description so the semantics lambda is rebuilt only when the label text
    // changes.
    val semanticProperties: SemanticsPropertyReceiver.() -> Unit =
        remember(contentDescription) { { this.contentDescription = accessibilityLabel } }
    // The outer box is the touch target; indication is null, so there is no ripple and the press
    // scale is the only visual feedback.
    Box(
        modifier = modifier
            .size(MapControlTargetSize)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ).semantics(properties = semanticProperties),
        contentAlignment = Alignment.Center
    ) {
        // The 36dp circle centred in the 44dp box leaves a 4dp untouched margin on each side that
        // still receives clicks.
        Surface(
            modifier = Modifier.size(MapControlButtonSize)
                .pressScale(
                    0.98f,
                    interactionSource
                ),
            shape = CircleShape,
            color = colors.surface.copy(alpha = 0.72f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                content(tint)
            }
        }
    }
}

@Composable
private fun ZoomInIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Only the stroke's width is read; the cap is passed straight to each drawLine.
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Each arm is 22% of the width, so at the 20dp size used above an arm is 4.4dp and each
        // bar spans 8.8dp.
        val arm = size.width * 0.22f
        drawLine(tint, Offset(cx - arm, cy), Offset(cx + arm, cy), strokeWidth = stroke.width, cap = StrokeCap.Round)
        drawLine(tint, Offset(cx, cy - arm), Offset(cx, cy + arm), strokeWidth = stroke.width, cap = StrokeCap.Round)
    }
}

@Composable
private fun ZoomOutIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        val cy = size.height / 2f
        // Same arm length as the plus icon, so the minus bar matches its horizontal stroke
        // exactly.
        val arm = size.width * 0.22f
        drawLine(tint, Offset(size.width / 2f - arm, cy), Offset(size.width / 2f + arm, cy), strokeWidth = stroke.width, cap = StrokeCap.Round)
    }
}

private val MapControlButtonSize = 36.dp
/**
 * Larger than the visible button so the tap area is bigger than the drawn circle.
 */
private val MapControlTargetSize = 44.dp
