/*
 * Builds a 24 by 24 outline icon of a pencil as one path. It caches the ImageVector in a
 * file-private variable on the first read of the HugeIcons extension property and returns the
 * cached instance afterwards.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private var _edit02: ImageVector? = null

public val HugeIcons.Edit02: ImageVector
    get() {
        if (_edit02 != null) {
            return _edit02!!
        }
        _edit02 = ImageVector.Builder(
            name = "HugeIcons.Edit02",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Three subpaths start at (15.21,5.98). The first traces the rounded cap around a
            // centre near (18,6), the second draws the body down to the tip at (4,20), and the
            // third is the line dividing cap from body.
            addPath(
                pathData = addPathNodes("M15.2141 5.98239L16.6158 4.58063C17.39 3.80646 18.6452 3.80646 19.4194 4.58063C20.1936 5.3548 20.1936 6.61001 19.4194 7.38418L18.0177 8.78595M15.2141 5.98239L6.98023 14.2163C5.93493 15.2616 5.41226 15.7842 5.05637 16.4211C4.70047 17.058 4.3997 18.5619 4 20C5.43808 19.6003 6.94199 19.2995 7.57889 18.9436C8.21579 18.5877 8.73844 18.0651 9.78369 17.0198L18.0177 8.78595M15.2141 5.98239L18.0177 8.78595"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
        return _edit02!!
    }
