/*
 * Builds a list-with-magnifier glyph as a Compose ImageVector once, caches it in a file-private
 * field, and returns it on later reads. Four black strokes, each 2 units wide with round caps and
 * joins, draw three list lines and then a magnifier.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.SearchList01: ImageVector
    get() {
        if (_searchList01 != null) {
            return _searchList01!!
        }
        _searchList01 = ImageVector.Builder(
            name = "HugeIcons.SearchList01",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // A short line at y 9 runs from x 2.5 to 6.5, left of the lens.
            addPath(
                pathData = addPathNodes("M2.5 9H6.5"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // The same 4-unit line is repeated at y 14.
            addPath(
                pathData = addPathNodes("M2.5 14H6.5"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // A longer line at y 4 runs 16 units, above the lens.
            addPath(
                pathData = addPathNodes("M2.5 4H18.5"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // The lens is a circle centred at (15, 13.5) with radius 5. The handle starts at
            // (18.5355, 17.0355), which is 3.5355 from the centre on each axis and therefore on
            // the circle at 45 degrees. It runs to (21.5, 20).
            addPath(
                pathData = addPathNodes("M18.5355 17.0355L21.5 20M20 13.5C20 10.7386 17.7614 8.5 15 8.5C12.2386 8.5 10 10.7386 10 13.5C10 16.2614 12.2386 18.5 15 18.5C17.7614 18.5 20 16.2614 20 13.5Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }.build()
        return _searchList01!!
    }

private var _searchList01: ImageVector? = null
