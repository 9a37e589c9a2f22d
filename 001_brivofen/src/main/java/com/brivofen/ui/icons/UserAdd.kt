/*
 * Builds a 24×24 stroked icon of a circle, a curved line and a plus sign on the first read of
 * HugeIcons.UserAdd, then returns the cached instance.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Null until the first getter call fills it; every later read reuses the same vector.
 */
private var _userAdd: ImageVector? = null

val HugeIcons.UserAdd: ImageVector
    get() {
        if (_userAdd != null) return _userAdd!!
        // Viewport matches the default size, so one path unit is one dp at 24.dp.
        _userAdd = ImageVector.Builder(
            name = "HugeIcons.UserAdd",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24.0f, viewportHeight = 24.0f,
        ).apply {
            // Circle of radius 3.5 centred at (10, 7.5), drawn as four arcs.
            addPath(
                pathData = addPathNodes("M13.5 7.5C13.5 9.433 11.933 11 10 11C8.067 11 6.5 9.433 6.5 7.5C6.5 5.567 8.067 4 10 4C11.933 4 13.5 5.567 13.5 7.5Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )

            addPath(
                pathData = addPathNodes("M3.5 20C3.5 16.9624 6.41015 14.5 10 14.5C11.0757 14.5 12.0905 14.7212 12.9857 15.1133"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )

            // Plus sign centred at (18.5, 16): strokes run from y 13 to 19 and from x 15.5 to
            // 21.5.
            addPath(
                pathData = addPathNodes("M18.5 13V19M15.5 16H21.5"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
        return _userAdd!!
    }
