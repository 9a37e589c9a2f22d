package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType

/**
 * One polygon of a feature — its rings — projected into world space with one [Path]
 * per level of detail, all built up front.
 */
class ShapePart(polygon: WorldPolygon, lodCount: Int) {
    internal val rings: List<ProjectedRing> = polygon.rings.map(::ProjectedRing)
    private val paths: Array<Path>
    private val fillable: BooleanArray

    /** Axis-aligned bounds in world space. */
    val bounds: Rect

    init {
        val acc = GridExtent()
        // Bounds come from the source rings once and serve every level.
        polygon.rings.forEach(acc::include)
        bounds = acc.toWorldRect()

        // At least one path keeps the clamps in pathFor and isFillableAt valid when lodCount is 0
        // or negative. Paths must exist before fillable, which takes its size from them.
        paths = Array(lodCount.coerceAtLeast(1)) { level -> buildPath(level) }
        // Computed per LOD: thinning can leave every ring with fewer than three vertices
        // at a coarser level, and the part is then not an area at that level.
        fillable = BooleanArray(paths.size) { level -> rings.any { it.hasAreaOn(level) } }
    }

    /** The precomputed path for `LevelOfDetail` ordinal [lod] (clamped). */
    fun pathFor(lod: Int): Path = paths[lod.coerceIn(0, paths.lastIndex)]

    /**
     * Whether this part still encloses area at `LevelOfDetail` ordinal [lod] (clamped).
     * See [ProjectedRing.hasAreaOn].
     */
    fun isFillableAt(lod: Int): Boolean = fillable[lod.coerceIn(0, fillable.lastIndex)]

    /** Even–odd fill so holes are cut out, then each ring appended as a closed subpath. */
    private fun buildPath(level: Int): Path =
        Path().apply {
            // Even-odd makes holes subtract from the outer ring, which matches the parity test in
            // ProjectedRing.crossesOddTimes.
            fillType = PathFillType.EvenOdd
            rings.forEach { it.appendTo(this, level) }
        }
}
