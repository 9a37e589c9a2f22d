package com.brivofen.ui.map.adapter

/**
 * Platform map bridge driven from common code: camera moves, GeoJSON sources, circle and fill
 * layers, and hit-testing, with taps reported back through onTap. Layers refer to sources and to
 * other layers by string id, so a source given as sourceId and a layer named in a LayerPlacement
 * are expected to be added first. Colors are ARGB packed into a Long, as in CircleStyle.
 */
interface NativeMapAdapter {

    // ── Camera ops ────────────────────────────────────────────────────────

    fun animateCamera(lat: Double, lon: Double, zoom: Double, durationMs: Int)

    /** Relative zoom adjustment. Positive [delta] zooms in, negative zooms out. */
    fun zoomBy(delta: Double, durationMs: Int)

    /** Relative pan. Moves the map center by ([dxPx], [dyPx]) screen pixels from the current
     *  position. +dx = center moves right; +dy = center moves down (screen convention). */
    fun panBy(dxPx: Float, dyPx: Float)

    /**
     * Unlike animateCamera, this takes no zoom, so only the target center is given.
     */
    fun easeTo(lat: Double, lon: Double, durationMs: Int)

    /** Shrinks the layout's effective height from the top, shifting the
     *  vertical camera center accordingly. */
    fun setTopPadding(px: Int)

    // ── Callbacks (native → common) ───────────────────────────────────────

    /** Called when the user taps a feature on the native platform.
     *  The string is the code property of the tapped feature, or
     *  null if no feature was tapped at the interaction point.
     *  Set to null to remove a previously registered handler. */
    var onTap: ((String?) -> Unit)?

    // ── Source ────────────────────────────────────────────────────────────

    fun setGeoJsonSource(id: String, json: String)

    // ── Layer ops ─────────────────────────────────────────────────────────

    /** Add a circle (marker) layer [id] over [sourceId]. [placement] controls
     *  where the layer is inserted in the style stack. */
    fun addCircleLayer(
        id: String,
        sourceId: String,
        style: CircleStyle,
        placement: LayerPlacement,
    )

    /** Color the circle layer's point features by matching each point's [property]
     *  string value against [valueToColor]; unmatched points use [fallback]. */
    fun setCircleColorByProperty(
        layerId: String,
        property: String,
        valueToColor: Map<String, Long>,
        fallback: Long,
    )

    /** Remove a layer by [id]. */
    fun removeLayer(id: String)

    /** Remove a GeoJSON source by [id]. */
    fun removeSource(id: String)

    /** On a polygon/fill layer, filter to only the features whose [property] == [value]. */
    fun setFillFilterEquals(layerId: String, property: String, value: String?)

    /** Registers the spatial point-query used to map a tapped screen point
     *  to the [codeProperty] of a feature on [layerId]. */
    fun configureTapQuery(layerId: String, codeProperty: String, tolerancePx: Float)

    /** Projects a geographic coordinate to a screen point via the map camera,
     *  or null if it cannot be projected. */
    fun project(lat: Double, lon: Double): ScreenPoint?

    /** Returns the feature code at ([xPx], [yPx]), or null if no feature was hit. */
    fun hitTest(xPx: Float, yPx: Float): String?

    // ── Cleanup ───────────────────────────────────────────────────────────

    fun release()
}
