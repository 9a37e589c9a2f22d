/*
 * Builds a QR-code glyph as a Compose ImageVector on first read, caches it in a file-private
 * field, and returns that instance afterwards. Five black paths are drawn in order as 2-unit
 * strokes with round caps and joins. They form three corner squares and short segments filling the
 * remaining space.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.QrCode01: ImageVector
    get() {
        if (_qrCode01 != null) {
            return _qrCode01!!
        }
        _qrCode01 = ImageVector.Builder(
            name = "HugeIcons.QrCode01",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // The top-left square covers x 3–9 and y 3–9, with softened corners.
            addPath(
                pathData = addPathNodes("M3 6C3 4.58579 3 3.87868 3.43934 3.43934C3.87868 3 4.58579 3 6 3C7.41421 3 8.12132 3 8.56066 3.43934C9 3.87868 9 4.58579 9 6C9 7.41421 9 8.12132 8.56066 8.56066C8.12132 9 7.41421 9 6 9C4.58579 9 3.87868 9 3.43934 8.56066C3 8.12132 3 7.41421 3 6Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // This is the top-left square moved down 12 units, to y 15–21.
            addPath(
                pathData = addPathNodes("M3 18C3 16.5858 3 15.8787 3.43934 15.4393C3.87868 15 4.58579 15 6 15C7.41421 15 8.12132 15 8.56066 15.4393C9 15.8787 9 16.5858 9 18C9 19.4142 9 20.1213 8.56066 20.5607C8.12132 21 7.41421 21 6 21C4.58579 21 3.87868 21 3.43934 20.5607C3 20.1213 3 19.4142 3 18Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // This path holds two unconnected segments: a horizontal one at y 12 from x 3 to 9,
            // and a vertical one at x 12 from y 3 to 8.
            addPath(
                pathData = addPathNodes("M3 12L9 12M12 3V8"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // This is the top-left square moved right 12 units, to x 15–21.
            addPath(
                pathData = addPathNodes("M15 6C15 4.58579 15 3.87868 15.4393 3.43934C15.8787 3 16.5858 3 18 3C19.4142 3 20.1213 3 20.5607 3.43934C21 3.87868 21 4.58579 21 6C21 7.41421 21 8.12132 20.5607 8.56066C20.1213 9 19.4142 9 18 9C16.5858 9 15.8787 9 15.4393 8.56066C15 8.12132 15 7.41421 15 6Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // Each M starts a separate stroke in the lower right. There is an L from (21, 12)
            // bending to (12, 15), and a vertical at x 12 from about y 17.8 to 20.5. A hook runs
            // from (15, 15) to (18, 19), and a dash goes from x 16 to 15 at y 21. Finally, an open
            // rounded corner starts at (18, 15) and ends at (19, 21).
            addPath(
                pathData = addPathNodes("M21 12H15C13.5858 12 12.8787 12 12.4393 12.4393C12 12.8787 12 13.5858 12 15M12 17.7692V20.5385M15 15V16.5C15 17.9464 15.7837 18 17 18C17.5523 18 18 18.4477 18 19M16 21H15M18 15C19.4142 15 20.1213 15 20.5607 15.44C21 15.8799 21 16.5881 21 18.0043C21 19.4206 21 20.1287 20.5607 20.5687C20.24 20.8898 19.7767 20.9766 19 21"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }.build()
        return _qrCode01!!
    }

private var _qrCode01: ImageVector? = null
