/*
 * Resolves a touch point to a country dot by asking the adapter for the country code there, then
 * projecting that country's fixed center to screen pixels, so the returned dot sits at the center
 * rather than the touch; any null step yields no hit.
 */
package com.brivofen.ui.map

import androidx.compose.ui.geometry.Offset
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.ui.map.adapter.NativeMapAdapter

/**
 * [MapHitTester] view: given a touch point, return which country dot sits
 * there.
 */
internal class AdapterHitTester(
    private val adapter: NativeMapAdapter,
) : MapHitTester {
    override fun hitTest(
        xPx: Float,
        yPx: Float,
    ): MapDotHit? {
        val code = adapter.hitTest(xPx, yPx) ?: return null
        // Uppercased first, so the adapter's code may come in either case.
        val center = RegionalFallbackCoordinates.getCountryCenter(code.uppercase()) ?: return null
        val projected = adapter.project(center.first, center.second) ?: return null
        return MapDotHit(
            code,
            projected.x,
            projected.y,
            center.first,
            center.second,
        )
    }

    override fun project(
        lat: Double,
        lon: Double,
    ): Offset? = adapter.project(lat, lon)?.let { Offset(it.x, it.y) }
}
