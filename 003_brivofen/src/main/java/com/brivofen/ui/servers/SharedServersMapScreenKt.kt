/*
 * Draws the map card's zoom controls as two icon buttons that call zoomBy on an optional
 * MapCameraControl, using steps of equal size and opposite sign. Each click lambda is remembered
 * with the camera control as its key, so it is rebuilt only when that instance changes. Each
 * glyph's tint comes from the value the button passes into its content.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.map_zoom_in_cd
import com.brivofen.ui.resources.map_zoom_out_cd
import org.jetbrains.compose.resources.stringResource

// Zoom-in and zoom-out buttons of the map card, stacked in a column.
// Both buttons are disabled while no camera control is available.
@Composable
internal fun MapCardZoomControls(cameraControl: MapCameraControl?, modifier: Modifier = Modifier) {
    // The caller's modifier is applied to the Column, so placement is decided by the caller.
    Column(
        modifier = modifier,
    ) {
        // Zoom in passes +0.75 to zoomBy. The safe call makes a click a no-op when the control is
        // null. The icon's description is null because the button carries the text.
        MapCardControlButton(
            onClick = remember(cameraControl) { { cameraControl?.zoomBy(0.75) } },
            contentDescription = stringResource(Res.string.map_zoom_in_cd),
            enabled = cameraControl != null,
            content = {
                ZoomGlyph(plus = true, tint = it)
            },
        )
        // Zoom out uses the same step with the sign negated.
        MapCardControlButton(
            onClick = remember(cameraControl) { { cameraControl?.zoomBy(-0.75) } },
            contentDescription = stringResource(Res.string.map_zoom_out_cd),
            enabled = cameraControl != null,
            content = {
                ZoomGlyph(plus = false, tint = it)
            },
        )
    }
}

/** A plus or minus of [MapControlMinusWidth] bars, [MapControlMinusThickness] thick. */
@Composable
private fun ZoomGlyph(plus: Boolean, tint: Color) {
    Canvas(Modifier.size(MapControlGlyphSize)) {
        val half = MapControlMinusWidth.toPx() / 2f
        val stroke = MapControlMinusThickness.toPx()
        drawLine(tint, Offset(center.x - half, center.y), Offset(center.x + half, center.y), stroke)
        if (plus) drawLine(tint, Offset(center.x, center.y - half), Offset(center.x, center.y + half), stroke)
    }
}
