package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

/**
 * true, если [center] отстоит от центра viewport'а дальше его полуразмера
 * плюс [margin] хотя бы по одной оси.
 */
private fun isBeyondViewport(center: Offset, viewport: Viewport, margin: Float): Boolean {
    val hw = viewport.widthPx / 2f
    val hh = viewport.heightPx / 2f
    // Example: width 100, margin 10 gives hw 50, so x from -10 to 110 counts as near; x = -15 is
    // beyond.
    if (abs(center.x - hw) > hw + margin) return true
    if (abs(center.y - hh) > hh + margin) return true
    return false
}
