package com.brivofen.ui.map.canvas

/**
 * A single layer of a map style. Four structural kinds.
 */
sealed class StyleLayer {
    /**
     * Each of the four kinds overrides this in its primary constructor, so the id is part of that
     * data class's equals, hashCode and copy; two layers that differ only by id are never equal.
     */
    abstract val id: String

    /**
     * Solid background colour.
     */
    data class Background(
        override val id: String,
        val colorArgb: Long,
    ) : StyleLayer()

    /**
     * Vector polygon fill.
     */
    data class Fill(
        override val id: String,
        val colorArgb: Long,
        val opacity: Float,
        val filter: LayerFilter,
    ) : StyleLayer()

    /**
     * Vector polyline stroke. [width], [opacity] and [blur] are zoom-dependent curves;
     * [blur] defaults to a constant 0.
     */
    data class Line(
        override val id: String,
        val colorArgb: Long,
        val width: ZoomFunction,
        val opacity: ZoomFunction,
        val filter: LayerFilter,
        val minZoom: Double,
        val maxZoom: Double,
        val blur: ZoomFunction = ZoomFunction.constant(0f),
    ) : StyleLayer()

    /**
     * Text label. [layout] drives size + field + transform + wrap; [paint] drives text colour
     * + halo.
     */
    data class Symbol(
        override val id: String,
        val layout: SymbolLayout,
        val paint: SymbolPaint,
        val filter: LayerFilter,
        val minZoom: Double,
        val maxZoom: Double,
    ) : StyleLayer()
}
