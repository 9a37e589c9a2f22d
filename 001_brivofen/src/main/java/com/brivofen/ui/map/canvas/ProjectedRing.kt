package com.brivofen.ui.map.canvas

import androidx.compose.ui.graphics.Path

/**
 * One closed ring projected into world space, each vertex tagged with the coarsest
 * level of detail it still belongs to.
 */
class ProjectedRing(source: WorldRing) {
    private val xs: FloatArray = FloatArray(source.size) { worldXOfGrid(source.xs[it]) }
    private val ys: FloatArray = FloatArray(source.size) { worldYOfGrid(source.ys[it]) }
    private val lod: ByteArray = source.lod

    /** Appends this ring to [path] as a closed subpath, dropping vertices more detailed than [level]. */
    fun appendTo(
        path: Path,
        level: Int,
    ) {
        var started = false
        for (i in xs.indices) {
            // Vertices tagged finer than the requested level are skipped, and the rest keep their
            // order.
            if (lod[i] > level) continue
            if (started) path.lineTo(xs[i], ys[i]) else path.moveTo(xs[i], ys[i])
            started = true
        }
        // A ring with no vertex on this level adds nothing. One or two kept vertices still add a
        // degenerate subpath.
        if (started) path.close()
    }

    /** Whether at least three vertices remain once vertices above [level] are dropped. */
    fun hasAreaOn(level: Int): Boolean = countOnLevel(level) >= 3

    /**
     * Whether the horizontal ray cast rightwards from ([px], [py]) in world space crosses
     * this ring's edges at [level] an odd number of times.
     */
    fun crossesOddTimes(
        px: Float,
        py: Float,
        level: Int,
    ): Boolean {
        val last = lastIndexOnLevel(level)
        // Fewer than three kept vertices enclose no area, so the point is never inside.
        if (last < 0 || !hasAreaOn(level)) return false
        var crossings = 0
        // Starting from the last kept vertex makes the first edge tested the closing edge.
        var prevX = xs[last]
        var prevY = ys[last]
        for (i in xs.indices) {
            if (lod[i] > level) continue
            val x = xs[i]
            val y = ys[i]
            // The half-open test counts a vertex lying on the ray once. It also guarantees y !=
            // prevY, so the division below is safe.
            if ((y > py) != (prevY > py)) {
                val atX = prevX + (py - prevY) * (x - prevX) / (y - prevY)
                // Strict comparison: a point exactly on an edge does not count a crossing there.
                if (px < atX) crossings++
            }
            prevX = x
            prevY = y
        }
        return crossings % 2 == 1
    }

    private fun countOnLevel(level: Int): Int {
        var n = 0
        for (lodLevel in lod) if (lodLevel <= level) n++
        return n
    }

    private fun lastIndexOnLevel(level: Int): Int {
        for (i in lod.indices.reversed()) if (lod[i] <= level) return i
        return -1
    }
}
