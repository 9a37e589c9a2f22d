package com.brivofen.ui.products

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The viewport matches the path coordinates, whose largest x is 97.282 and largest y is 120;
 * changing it crops or pads the mark.
 */
private const val SBP_VIEWPORT_W = 97.3f
private const val SBP_VIEWPORT_H = 120f
/**
 * 20×24 dp is close to the viewport's aspect ratio (97.3/120 ≈ 0.81 against 20/24 ≈ 0.83), so the
 * mark scales almost evenly.
 */
private val SBP_ICON_WIDTH = 20.dp
private val SBP_ICON_HEIGHT = 24.dp

/**
 * The SBP (Система быстрых платежей) mark as a fixed full-colour vector: eight filled
 * segments in a 97.3×120 viewport, scaled to the badge size. Built once in a [lazy],
 * since the shape is static and the `addPathNodes` parse need not repeat.
 */
internal val SbpLogo: ImageVector by lazy {
    ImageVector.Builder(
        name = "SbpLogo",
        defaultWidth = SBP_ICON_WIDTH,
        defaultHeight = SBP_ICON_HEIGHT,
        viewportWidth = SBP_VIEWPORT_W,
        viewportHeight = SBP_VIEWPORT_H,
    ).apply {
        // Segments paint in list order, so a later one covers an earlier one along shared edges.
        addPath(pathData = addPathNodes("M0 26.12l14.532 25.975v15.844L.017 93.863 0 26.12z"), fill = SolidColor(Color(0xFF5B57A2)))
        addPath(pathData = addPathNodes("M55.797 42.643l13.617-8.346 27.868-.026-41.485 25.414V42.643z"), fill = SolidColor(Color(0xFFD90751)))
        addPath(pathData = addPathNodes("M55.72 25.967l.077 34.39-14.566-8.95V0l14.49 25.967z"), fill = SolidColor(Color(0xFFFAB718)))
        addPath(pathData = addPathNodes("M97.282 34.271l-27.869.026-13.693-8.33L41.231 0l56.05 34.271z"), fill = SolidColor(Color(0xFFED6F26)))
        addPath(pathData = addPathNodes("M55.797 94.007V77.322l-14.566-8.78.008 51.458 14.558-25.993z"), fill = SolidColor(Color(0xFF63B22F)))
        addPath(pathData = addPathNodes("M69.38 85.737L14.531 52.095 0 26.12l97.223 59.583-27.844.034z"), fill = SolidColor(Color(0xFF1487C9)))
        addPath(pathData = addPathNodes("M41.24 120l14.556-25.993 13.583-8.27 27.843-.034L41.24 120z"), fill = SolidColor(Color(0xFF017F36)))
        addPath(pathData = addPathNodes("M.017 93.863l41.333-25.32-13.896-8.526-12.922 7.922L.017 93.863z"), fill = SolidColor(Color(0xFF984995)))
    }.build()
}
