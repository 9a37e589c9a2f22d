/*
 * Builds a plus sign as a Compose ImageVector on first read, keeps it in a file-private field, and
 * returns the cached instance on every later read.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.PlusSign: ImageVector
    get() {
        if (_plusSign != null) {
            return _plusSign!!
        }
        _plusSign = ImageVector.Builder(
            name = "HugeIcons.PlusSign",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // One path holds two subpaths: x 12 from y 4 to 20, then y 12 from x 20 to 4. Round
            // caps add half the 2-unit width past each end, so each bar visibly spans 3 to 21.
            addPath(
                pathData = addPathNodes("M12 4V20M20 12H4"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }.build()
        return _plusSign!!
    }

private var _plusSign: ImageVector? = null
