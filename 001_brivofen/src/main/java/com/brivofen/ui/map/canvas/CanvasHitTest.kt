package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.max

/** Screen-space hit testing for canvas layers. */
object CanvasHitTest {

    /**
     * The nearest circle point whose rendered `radius + stroke` reaches the query once the
     * tolerance is subtracted per axis. On equal distance the earlier point wins.
     */
    fun nearestCircleHit(
        layer: CanvasCircleLayer,
        source: CanvasPointSource,
        transform: ScreenTransform,
        query: HitQuery,
    ): CanvasPoint? {
        // Reach in pixels, e.g. radius 6 plus stroke 2 at density 2 gives 16.
        val renderedRadius = (layer.radius + layer.style.strokeWidth) * query.density
        val reachSq = renderedRadius * renderedRadius
        // This is the world x under the query. Each point is compared through its copy nearest
        // this x.
        val cameraWorldX = transform.toWorldX(query.xPx)

        var best: CanvasPoint? = null
        var bestDistSq = Float.MAX_VALUE
        for (point in source.points) {
            val px = transform.toScreenX(
                MercatorProjection.nearestWorldX(point.worldX.toDouble(), cameraWorldX.toDouble()).toFloat(),
            )
            val py = transform.toScreenY(point.worldY)
            val dx = px - query.xPx
            val dy = py - query.yPx
            // Tolerance widens the target as a box: within tolerance on an axis the gap is 0. E.g.
            // dx 20, tolerance 8 gives gap 12.
            val gapX = max(abs(dx) - query.tolerancePx, 0f)
            val gapY = max(abs(dy) - query.tolerancePx, 0f)
            val distSq = dx * dx + dy * dy
            // Ranking uses the raw distance, not the gap. Strict < keeps the earlier point on
            // ties.
            if (gapX * gapX + gapY * gapY <= reachSq && distSq < bestDistSq) {
                bestDistSq = distSq
                best = point
            }
        }
        return best
    }

    /**
     * The first country that passes [filter] and contains the query point. The point's x is
     * wrapped into the base world copy before testing.
     */
    fun fillHit(
        shapes: CountryShapes,
        filter: LayerFilter,
        transform: ScreenTransform,
        query: HitQuery,
        lod: Int,
    ): CountryShape? {
        val worldX = MercatorProjection.wrapWorldX(transform.toWorldX(query.xPx).toDouble()).toFloat()
        val worldY = transform.toWorldY(query.yPx)
        val world = Offset(worldX, worldY)
        // The first match in `shapes.all` order wins for overlapping shapes. The filter and bounds
        // checks run before the polygon test.
        return shapes.all.firstOrNull { shape ->
            filter.matches(shape.filterProps) &&
                shape.bounds.contains(world) &&
                shape.containsWorldPoint(worldX, worldY, lod)
        }
    }
}
