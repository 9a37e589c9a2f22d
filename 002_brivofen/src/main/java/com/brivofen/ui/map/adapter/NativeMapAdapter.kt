/*
 * Declares the map operations callers rely on, apart from any one map engine: camera moves and
 * padding, GeoJSON sources shown as circle layers, property-based coloring and filters, tap
 * handling, and conversion between coordinates and screen pixels. Layers refer to their source by
 * id.
 */
package com.brivofen.ui.map.adapter

interface NativeMapAdapter {
    var onTap: ((String) -> Unit)?

    fun animateCamera(lat: Double, lon: Double, zoom: Double, durationMs: Int)
    fun zoomBy(delta: Double, durationMs: Int)
    fun panBy(dxPx: Float, dyPx: Float)
    fun easeTo(lat: Double, lon: Double, durationMs: Int)
    fun setTopPadding(px: Int)

    fun setGeoJsonSource(id: String, json: String)
    fun addCircleLayer(id: String, sourceId: String, style: CircleStyle, placement: LayerPlacement)
    /**
     * Colors are packed into Long values; fallback covers property values missing from the map.
     */
    fun setCircleColorByProperty(layerId: String, property: String, valueToColor: Map<String, Long>, fallback: Long)
    fun updateCircleLayer(id: String, radius: Float, opacity: Float)
    fun removeLayer(id: String)
    fun removeSource(id: String)

    fun setFillFilterEquals(layerId: String, property: String, value: String?)

    fun configureTapQuery(layerId: String, codeProperty: String, tolerancePx: Float)

    fun project(lat: Double, lon: Double): ScreenPoint?
    fun hitTest(xPx: Float, yPx: Float): String?

    fun release()
}
