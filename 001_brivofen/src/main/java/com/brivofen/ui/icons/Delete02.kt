/*
 * Builds and caches a 24 by 24 outline icon of a trash can with a lid and two inner lines,
 * returned as an ImageVector from a HugeIcons extension property. The first read builds four black
 * paths with round caps and stores them in a file-private variable, and each later read returns
 * the stored vector. No line join is passed, so the builder's default join applies.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

private var _delete02: ImageVector? = null

public val HugeIcons.Delete02: ImageVector
    get() {
        if (_delete02 != null) {
            return _delete02!!
        }
        _delete02 = ImageVector.Builder(
            name = "HugeIcons.Delete02",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // The body is an open path that starts at the rim corners at y 5.5, narrows to about x
            // 5.1 and 18.9 near y 15.5, then curves into the bottom at y 22.
            addPath(
                pathData = addPathNodes("M19.5 5.5L18.8803 15.5251C18.7219 18.0864 18.6428 19.3671 18.0008 20.2879C17.6833 20.7431 17.2747 21.1273 16.8007 21.416C15.8421 22 14.559 22 11.9927 22C9.42312 22 8.1383 22 7.17905 21.4149C6.7048 21.1257 6.296 20.7408 5.97868 20.2848C5.33688 19.3626 5.25945 18.0801 5.10461 15.5152L4.5 5.5"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
            )
            // The first subpath is the rim line from x 3 to 21 at y 5.5. The second draws the
            // handle, rising from x 16.06 to y 2 and coming back down at x 8.05.
            addPath(
                pathData = addPathNodes("M3 5.5H21M16.0557 5.5L15.3731 4.09173C14.9196 3.15626 14.6928 2.68852 14.3017 2.39681C14.215 2.3321 14.1231 2.27454 14.027 2.2247C13.5939 2 13.0741 2 12.0345 2C10.9688 2 10.436 2 9.99568 2.23412C9.8981 2.28601 9.80498 2.3459 9.71729 2.41317C9.32164 2.7167 9.10063 3.20155 8.65861 4.17126L8.05292 5.5"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
            )
            // Two vertical lines, at x 9.5 here and x 14.5 below, run from y 16.5 up to 10.5
            // inside the body.
            addPath(
                pathData = addPathNodes("M9.5 16.5L9.5 10.5"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
            )
            addPath(
                pathData = addPathNodes("M14.5 16.5L14.5 10.5"),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.0F,
                strokeLineCap = StrokeCap.Round,
            )
        }.build()
        return _delete02!!
    }
