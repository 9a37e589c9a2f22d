/*
 * Builds a filled 24×24 vector on the first read of HugeIcons.Visibility and caches it for later
 * reads.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Eye glyph for showing a masked value.
 */
private var _visibility: ImageVector? = null

val HugeIcons.Visibility: ImageVector
    get() {
        if (_visibility != null) return _visibility!!
        _visibility = ImageVector.Builder(
            name = "HugeIcons.Visibility",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24.0f, viewportHeight = 24.0f,
        ).apply {
            // Three closed subpaths centred at (12, 12): the lens outline, a radius-5 circle wound
            // opposite to it and a radius-3 circle; under the default nonzero rule the middle one
            // cuts out a ring and the inner disc is filled again.
            addPath(
                pathData = addPathNodes("M12 4.5 C7 4.5 2.73 7.61 1 12 c1.73 4.39 6 7.5 11 7.5 s9.27 -3.11 11 -7.5 c-1.73 -4.39 -6 -7.5 -11 -7.5 Z M12 17 c-2.76 0 -5 -2.24 -5 -5 s2.24 -5 5 -5 s5 2.24 5 5 s-2.24 5 -5 5 Z M12 9 c-1.66 0 -3 1.34 -3 3 s1.34 3 3 3 s3 -1.34 3 -3 s-1.34 -3 -3 -3 Z"),
                fill = SolidColor(Color.Black),
            )
        }.build()
        return _visibility!!
    }
