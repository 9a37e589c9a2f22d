/*
 * Builds a folded-map outline as a Compose ImageVector on the first read of Maps, stores it in a
 * file-private field, and returns that stored instance afterwards. Three black strokes are added
 * in order, each 2 units wide with round caps and joins: first the sheet, then two fold lines.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

public val HugeIcons.Maps: ImageVector
    get() {
        // A non-null field skips the builder entirely, so the path strings are parsed only on a
        // read that finds the field still null.
        if (_maps != null) {
            return _maps!!
        }
        _maps = ImageVector.Builder(
            name = "HugeIcons.Maps",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // The sheet spans roughly x 2–22 and y 3–21. Its top edge peaks near (8, 3) and
            // flattens near x 15 at y 6.08, and its bottom edge reaches y 21 near x 15. These
            // bends match the positions of the fold lines below.
            addPath(
                pathData = addPathNodes("M5.25345 4.19584L4.02558 4.90813C3.03739 5.48137 2.54329 5.768 2.27164 6.24483C2 6.72165 2 7.30233 2 8.46368V16.6283C2 18.1542 2 18.9172 2.34226 19.3418C2.57001 19.6244 2.88916 19.8143 3.242 19.8773C3.77226 19.9719 4.42148 19.5953 5.71987 18.8421C6.60156 18.3306 7.45011 17.7994 8.50487 17.9435C8.98466 18.009 9.44231 18.2366 10.3576 18.6917L14.1715 20.588C14.9964 20.9982 15.004 21 15.9214 21H18C19.8856 21 20.8284 21 21.4142 20.4013C22 19.8026 22 18.8389 22 16.9117V10.1715C22 8.24423 22 7.2806 21.4142 6.68188C20.8284 6.08316 19.8856 6.08316 18 6.08316H15.9214C15.004 6.08316 14.9964 6.08139 14.1715 5.6712L10.8399 4.01463C9.44884 3.32297 8.75332 2.97714 8.01238 3.00117C7.27143 3.02521 6.59877 3.41542 5.25345 4.19584Z"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // The left fold is vertical at x 8, running from y 3 to 17.5.
            addPath(
                pathData = addPathNodes("M8 3L8 17.5"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
            // The right fold is vertical at x 15 and sits lower, from y 6.5 to 20.5, following the
            // sheet's slanted edges.
            addPath(
                pathData = addPathNodes("M15 6.5L15 20.5"),
                stroke = SolidColor(Color(0xFF000000)),
                strokeLineWidth = 2.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }.build()
        return _maps!!
    }

private var _maps: ImageVector? = null
