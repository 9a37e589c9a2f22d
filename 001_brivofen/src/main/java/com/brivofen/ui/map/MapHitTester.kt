package com.brivofen.ui.map

import androidx.compose.ui.geometry.Offset

/**
 * Hit-tests screen positions against the map's dots and projects
 * coordinates to screen space.
 */
interface MapHitTester {
    /** Screen-space position for a lat/lon, or null if it can't be projected. */
    fun project(lat: Double, lon: Double): Offset?

    fun hitTest(xPx: Float, yPx: Float): MapDotHit?
}
