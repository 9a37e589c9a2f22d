/*
 * Builds a circular refresh arrow as a Compose ImageVector on first read and caches it in a
 * file-private field for later reads.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.Refresh: ImageVector
    get() {
        if (_refresh != null) {
            return _refresh!!
        }
        _refresh = ImageVector.Builder(
            name = "HugeIcons.Refresh",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // This shape is filled rather than stroked, and lowercase commands are relative. The
            // arc circles (12, 12) at a radius of about 8, and the arrowhead is the triangle (13,
            // 11), (20, 11), (20, 4).
            addPath(
                pathData = addPathNodes("M17.65 6.35 C16.2 4.9 14.21 4 12 4 c-4.42 0 -7.99 3.58 -7.99 8 s3.57 8 7.99 8 c3.73 0 6.84 -2.55 7.73 -6 h-2.08 c-0.82 2.33 -3.04 4 -5.65 4 c-3.31 0 -6 -2.69 -6 -6 s2.69 -6 6 -6 c1.66 0 3.14 0.69 4.22 1.78 L13 11 h7 V4 l-2.35 2.35 Z"),
                fill = SolidColor(Color.Black)
            )
        }.build()
        return _refresh!!
    }

private var _refresh: ImageVector? = null
