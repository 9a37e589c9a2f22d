package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Rect

/**
 * Running min/max of grid coordinates over the [WorldRing]s given to [include], turned into a
 * world-space rect once at the end.
 */
internal class GridExtent {
    private var minX = Int.MAX_VALUE
    private var minY = Int.MAX_VALUE
    private var maxX = Int.MIN_VALUE
    private var maxY = Int.MIN_VALUE

    fun include(ring: WorldRing) {
        for (i in 0 until ring.size) {
            minX = minOf(minX, ring.xs[i])
            maxX = maxOf(maxX, ring.xs[i])
            minY = minOf(minY, ring.ys[i])
            maxY = maxOf(maxY, ring.ys[i])
        }
    }

    /** World y grows southwards, so the northmost grid y is the rect's top. Empty gives [Rect.Zero]. */
    fun toWorldRect(): Rect {
        if (minX > maxX) return Rect.Zero
        return Rect(worldXOfGrid(minX), worldYOfGrid(maxY), worldXOfGrid(maxX), worldYOfGrid(minY))
    }
}
