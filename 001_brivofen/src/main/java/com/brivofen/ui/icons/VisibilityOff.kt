/*
 * Builds the filled 24×24 vector for HugeIcons.VisibilityOff once, on first read, and returns the
 * cached instance afterward.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Null until first read; holds the built vector afterward.
 */
private var _visibilityOff: ImageVector? = null

val HugeIcons.VisibilityOff: ImageVector
    get() {
        if (_visibilityOff != null) return _visibilityOff!!
        _visibilityOff = ImageVector.Builder(
            name = "HugeIcons.VisibilityOff",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24.0f, viewportHeight = 24.0f,
        ).apply {
            // One fill path of four subpaths: the second draws the lower-left lens edge and joins
            // a diagonal band with corners (2, 4.27), (3.27, 3), (21, 20.73) and (19.73, 22); the
            // others trace the lens and circles in pieces broken around that band.
            addPath(
                pathData = addPathNodes("M12 7 c2.76 0 5 2.24 5 5 c0 0.65 -0.13 1.26 -0.36 1.83 l2.92 2.92 c1.51 -1.26 2.7 -2.89 3.43 -4.75 c-1.73 -4.39 -6 -7.5 -11 -7.5 c-1.4 0 -2.74 0.25 -3.98 0.7 l2.16 2.16 C10.74 7.13 11.35 7 12 7 Z M2 4.27 l2.28 2.28 l0.46 0.46 C3.08 8.3 1.78 10.02 1 12 c1.73 4.39 6 7.5 11 7.5 c1.55 0 3.03 -0.3 4.38 -0.84 l0.42 0.42 L19.73 22 L21 20.73 L3.27 3 L2 4.27 Z M7.53 9.8 l1.55 1.55 c-0.05 0.21 -0.08 0.43 -0.08 0.65 c0 1.66 1.34 3 3 3 c0.22 0 0.44 -0.03 0.65 -0.08 l1.55 1.55 c-0.67 0.33 -1.41 0.53 -2.2 0.53 c-2.76 0 -5 -2.24 -5 -5 c0 -0.79 0.2 -1.53 0.53 -2.2 Z M11.84 9.02 l3.15 3.15 l0.02 -0.16 c0 -1.66 -1.34 -3 -3 -3 l-0.17 0.01 Z"),
                fill = SolidColor(Color.Black),
            )
        }.build()
        return _visibilityOff!!
    }
