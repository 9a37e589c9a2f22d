package com.brivofen.ui.map.canvas

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize

/** A base map layer that is recorded and then drawn from its cache. */
interface MapBaseLayer {
    /** Records the base from [block] for a canvas of [size]. */
    fun record(scope: DrawScope, size: IntSize, onlyMoved: Boolean, block: DrawScope.() -> Unit)

    /** Draws the cached base into [scope]. */
    fun draw(scope: DrawScope)
}
