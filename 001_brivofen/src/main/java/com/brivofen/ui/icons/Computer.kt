/*
 * Builds and caches a 24 by 24 outline icon of a monitor on a stand, exposed as an ImageVector
 * extension property on HugeIcons. The first read assembles three black paths with round caps and
 * joins and stores the result in a file-private variable. Later reads return that stored vector.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private var _computer: ImageVector? = null

public val HugeIcons.Computer: ImageVector
    get() {
        if (_computer != null) {
            return _computer!!
        }
        _computer = ImageVector.Builder(
            name = "HugeIcons.Computer",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // The screen is a rectangle from x 3 to 21 and y 4 to 15 with corners of radius 1. The
            // 0.5523 offsets are the control points that approximate each quarter circle.
            addPath(
                pathData = addPathNodes("M3 5C3 4.44772 3.44772 4 4 4H20C20.5523 4 21 4.44772 21 5V14C21 14.5523 20.5523 15 20 15H4C3.44772 15 3 14.5523 3 14V5Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The neck drops from the screen's bottom edge at y 15 to y 19, where it meets the
            // base line at its midpoint, x 12.
            addPath(
                pathData = addPathNodes("M12 15V19"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M8 19H16"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
        return _computer!!
    }
