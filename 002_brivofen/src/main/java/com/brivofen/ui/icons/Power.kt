/*
 * Defines a cached 24 by 24 dp Power icon. It draws two black round-capped strokes of width 2: an
 * arc of radius 8 and a vertical line from (12,3) to (12,11.5).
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
 * The getter never reads the receiver, which only places the property under HugeIcons.
 */
@Suppress("UnusedReceiverParameter")
public val HugeIcons.Power: ImageVector
    get() {
        // Built once and cached
        if (_power != null) {
            return _power!!
        }
        // The viewport matches the default size, so one path unit is one dp when drawn at 24 dp.
        _power = ImageVector.Builder(
            name = "HugeIcons.Power",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes("M17.14 6.37A8 8 0 1 1 6.86 6.37"),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.0f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).addPath(
            pathData = addPathNodes("M12 3V11.5"),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.0f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
        return _power!!
    }

/**
 * Null until Power is first read, and never cleared in this file.
 */
private var _power: ImageVector? = null
