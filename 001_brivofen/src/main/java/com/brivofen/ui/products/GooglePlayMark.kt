/*
 * Draws a filled right-pointing triangle whose corners are fractions of the canvas size, so it
 * scales with the drawing area.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

/** The store's mark for the store payment row: a plain "play" triangle. */
@Composable
fun GooglePlayMark(modifier: Modifier = Modifier) {
    Canvas(modifier.size(24.dp)) {
        val path = Path().apply {
            // On the 24dp canvas the triangle spans x 4.8 to 21.6dp and y 2.4 to 21.6dp, with its
            // tip at mid-height.
            moveTo(size.width * 0.2f, size.height * 0.1f)
            lineTo(size.width * 0.9f, size.height * 0.5f)
            lineTo(size.width * 0.2f, size.height * 0.9f)
            close()
        }
        drawPath(path, Color(0xFF01875F))
    }
}
