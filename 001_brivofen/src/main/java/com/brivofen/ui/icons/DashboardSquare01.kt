/*
 * Produces a 24 by 24 icon of a two by two grid of rounded tiles, exposed as a lazily built
 * ImageVector extension on HugeIcons. If a cached vector exists, the getter returns it. Otherwise
 * it builds four closed paths with 2-unit black strokes, square caps and round joins, caches the
 * result in a file-private variable, and returns it.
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
 * This stays null until the first read of DashboardSquare01; afterwards it holds the vector the
 * getter returns.
 */
private var _dashboardSquare01: ImageVector? = null

public val HugeIcons.DashboardSquare01: ImageVector
    get() {
        // A stored vector skips the build, so the path parsing below runs only when this check
        // finds the cache empty.
        if (_dashboardSquare01 != null) {
            return _dashboardSquare01!!
        }
        // The 24-unit viewport, drawn at the 24.dp default size, maps one path unit to one dp.
        // Drawn at 48.dp, every coordinate and the 2-unit stroke scale to twice that.
        _dashboardSquare01 = ImageVector.Builder(
            name = "HugeIcons.DashboardSquare01",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // The bottom-right tile runs from 13.5 to 21 on both axes, a 7.5-unit side centred at
            // 17.25. The curves at each corner give it a rounded outline.
            addPath(
                pathData = addPathNodes("M13.6903 19.4567C13.5 18.9973 13.5 18.4149 13.5 17.25C13.5 16.0851 13.5 15.5027 13.6903 15.0433C13.944 14.4307 14.4307 13.944 15.0433 13.6903C15.5027 13.5 16.0851 13.5 17.25 13.5C18.4149 13.5 18.9973 13.5 19.4567 13.6903C20.0693 13.944 20.556 14.4307 20.8097 15.0433C21 15.5027 21 16.0851 21 17.25C21 18.4149 21 18.9973 20.8097 19.4567C20.556 20.0693 20.0693 20.556 19.4567 20.8097C18.9973 21 18.4149 21 17.25 21C16.0851 21 15.5027 21 15.0433 20.8097C14.4307 20.556 13.944 20.0693 13.6903 19.4567Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Square,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The top-right tile is the same shape shifted up by 10.5 units, so its y runs from 3
            // to 10.5, leaving a 3-unit gap above the lower tile.
            addPath(
                pathData = addPathNodes("M13.6903 8.95671C13.5 8.49728 13.5 7.91485 13.5 6.75C13.5 5.58515 13.5 5.00272 13.6903 4.54329C13.944 3.93072 14.4307 3.44404 15.0433 3.1903C15.5027 3 16.0851 3 17.25 3C18.4149 3 18.9973 3 19.4567 3.1903C20.0693 3.44404 20.556 3.93072 20.8097 4.54329C21 5.00272 21 5.58515 21 6.75C21 7.91485 21 8.49728 20.8097 8.95671C20.556 9.56928 20.0693 10.056 19.4567 10.3097C18.9973 10.5 18.4149 10.5 17.25 10.5C16.0851 10.5 15.5027 10.5 15.0433 10.3097C14.4307 10.056 13.944 9.56928 13.6903 8.95671Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Square,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The bottom-left tile is the bottom-right one moved left by 10.5 units, so its x runs
            // from 3 to 10.5.
            addPath(
                pathData = addPathNodes("M3.1903 19.4567C3 18.9973 3 18.4149 3 17.25C3 16.0851 3 15.5027 3.1903 15.0433C3.44404 14.4307 3.93072 13.944 4.54329 13.6903C5.00272 13.5 5.58515 13.5 6.75 13.5C7.91485 13.5 8.49728 13.5 8.95671 13.6903C9.56928 13.944 10.056 14.4307 10.3097 15.0433C10.5 15.5027 10.5 16.0851 10.5 17.25C10.5 18.4149 10.5 18.9973 10.3097 19.4567C10.056 20.0693 9.56928 20.556 8.95671 20.8097C8.49728 21 7.91485 21 6.75 21C5.58515 21 5.00272 21 4.54329 20.8097C3.93072 20.556 3.44404 20.0693 3.1903 19.4567Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Square,
                strokeLineJoin = StrokeJoin.Round,
            )
            // This is the top-left tile. With each tile 7.5 units wide and 3 units apart, the grid
            // spans 3 to 21 on both axes and leaves a 3-unit margin on every side.
            addPath(
                pathData = addPathNodes("M3.1903 8.95671C3 8.49728 3 7.91485 3 6.75C3 5.58515 3 5.00272 3.1903 4.54329C3.44404 3.93072 3.93072 3.44404 4.54329 3.1903C5.00272 3 5.58515 3 6.75 3C7.91485 3 8.49728 3 8.95671 3.1903C9.56928 3.44404 10.056 3.93072 10.3097 4.54329C10.5 5.00272 10.5 5.58515 10.5 6.75C10.5 7.91485 10.5 8.49728 10.3097 8.95671C10.056 9.56928 9.56928 10.056 8.95671 10.3097C8.49728 10.5 7.91485 10.5 6.75 10.5C5.58515 10.5 5.00272 10.5 4.54329 10.3097C3.93072 10.056 3.44404 9.56928 3.1903 8.95671Z"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Square,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
        return _dashboardSquare01!!
    }
