/*
 * Builds a 24 by 24 outline icon of two overlapping rounded squares on the first read of the
 * HugeIcons extension property. It stores the result in a file-private variable and hands back
 * that same ImageVector on each later read.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private var _copy: ImageVector? = null

public val HugeIcons.Copy: ImageVector
    get() {
        if (_copy != null) {
            return _copy!!
        }
        _copy = ImageVector.Builder(
            name = "HugeIcons.Copy",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // The front square spans 9 to 21 on both axes, with a corner radius of 2.5, since 11.5
            // minus 9 is 2.5.
            addPath(
                pathData = addPathNodes("M9 11.5C9 10.1193 10.1193 9 11.5 9H18.5C19.8807 9 21 10.1193 21 11.5V18.5C21 19.8807 19.8807 21 18.5 21H11.5C10.1193 21 9 19.8807 9 18.5V11.5Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The back square is an open path that starts at (15,9) and ends at (9,15). Both
            // points lie on the front square's edge, so no stroke is drawn inside the front
            // square.
            addPath(
                pathData = addPathNodes("M15 9V5.5C15 4.11929 13.8807 3 12.5 3H5.5C4.11929 3 3 4.11929 3 5.5V12.5C3 13.8807 4.11929 15 5.5 15H9"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
        return _copy!!
    }
