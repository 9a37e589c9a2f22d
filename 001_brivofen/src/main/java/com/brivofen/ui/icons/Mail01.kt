/*
 * Builds an envelope outline as a Compose ImageVector on first read, caches it in a file-private
 * field, and returns that same instance on later reads. Both paths are black 2-unit strokes with
 * round caps and joins.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.Mail01: ImageVector
    get() {
        if (_mail01 != null) {
            return _mail01!!
        }
        // A 24-unit viewport at 24dp makes one path unit equal one dp at the default size.
        _mail01 = ImageVector.Builder(
            name = "HugeIcons.Mail01",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // The body is a rounded rectangle over x 2–22 and y 4–20, with a corner radius of 2.5.
            addPath(
                pathData = addPathNodes("M2 6.5C2 5.11929 3.11929 4 4.5 4H19.5C20.8807 4 22 5.11929 22 6.5V17.5C22 18.8807 20.8807 20 19.5 20H4.5C3.11929 20 2 18.8807 2 17.5V6.5Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // The flap is a V from (2.5, 7.2) that dips to about y 13 at the centre and rises back
            // to (21.5, 7.2).
            addPath(
                pathData = addPathNodes("M2.5 7.2L10.6 12.6C11.4457 13.1638 12.5543 13.1638 13.4 12.6L21.5 7.2"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }.build()
        return _mail01!!
    }

private var _mail01: ImageVector? = null
