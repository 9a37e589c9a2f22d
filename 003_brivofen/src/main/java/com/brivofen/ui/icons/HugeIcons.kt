/*
 * Builds 24x24 vector icons from path strings, deferring the work until first access. strokeIcon
 * and fillIcon both go through lazyIcon, which opens a builder and runs a block that adds paths
 * via strokePath or fillPath. Lazy values mean each icon is built only when read.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

/**
 * Hugeicons stroke/solid icons as lazily built 24x24 ImageVectors, drawn in opaque
 * black so consumers can tint them.
 */
object HugeIcons

private const val ICON_SIZE = 24f
private const val DEFAULT_STROKE_WIDTH = 2f

/**
 * PUBLICATION mode lets racing threads each run the builder, but all readers get the first stored
 * result.
 */
fun lazyIcon(name: String, paths: ImageVector.Builder.() -> Unit): Lazy<ImageVector> =
    lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The viewport equals the default dp size, so one path unit is one dp at default size.
        ImageVector.Builder(
            name = "HugeIcons.$name",
            defaultWidth = ICON_SIZE.dp,
            defaultHeight = ICON_SIZE.dp,
            viewportWidth = ICON_SIZE,
            viewportHeight = ICON_SIZE
        ).apply(paths).build()
    }

// Every path of the icon is stroked with the same width.
fun strokeIcon(
    name: String, pathData: Array<String>, strokeWidth: Float = DEFAULT_STROKE_WIDTH
): Lazy<ImageVector> = lazyIcon(name) { pathData.forEach { strokePath(it, strokeWidth) } }

/**
 * Adds one filled path with no stroke.
 */
fun fillIcon(name: String, pathData: String): Lazy<ImageVector> =
    lazyIcon(name) { fillPath(pathData) }

fun ImageVector.Builder.strokePath(
    pathData: String,
    width: Float = DEFAULT_STROKE_WIDTH,
    cap: StrokeCap = StrokeCap.Round,
    join: StrokeJoin = StrokeJoin.Round
) {
    // Only a stroke is set, so paths drawn here are outlines without fill.
    addPath(
        pathData = addPathNodes(pathData),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = width,
        strokeLineCap = cap,
        strokeLineJoin = join
    )
}

fun ImageVector.Builder.fillPath(pathData: String, color: Color = Color.Black) {
    addPath(pathData = addPathNodes(pathData), fill = SolidColor(color))
}
