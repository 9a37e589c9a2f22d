package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Country shapes in world space, indexed by country code for lookup.
 *  Converts the integer grid of [WorldGeometry] to world floats once. */
class CountryShapes(val all: List<CountryShape>, val lodCount: Int) {
    /**
     * If two shapes share a code, the last one in all wins.
     */
    val byCode: Map<String, CountryShape> = all.associateBy { it.code }

    internal companion object {
        /** Builds world shapes from [geometry]; its grid scale must be 1000. */
        fun build(geometry: WorldGeometry): CountryShapes {
            // worldXOfGrid and worldYOfGrid divide by a fixed 1000, so any other grid scale would
            // misplace every shape; this fails early instead.
            check(geometry.scale == 1000) { "world geometry: grid scale ${geometry.scale} != 1000" }
            val shapes = geometry.countries.map { country ->
                CountryShape(country, labelWorldOf(country), boundsOf(country), geometry.lodCount)
            }
            return CountryShapes(shapes, geometry.lodCount)
        }

        /** Label point in float world space (the grid->world boundary). */
        private fun labelWorldOf(country: WorldCountry): Offset {
            return Offset(worldXOfGrid(country.labelX), worldYOfGrid(country.labelY))
        }

        /** Bounding box in world space, taken over all rings of all polygons. */
        private fun boundsOf(country: WorldCountry): Rect {
            val extent = GridExtent()
            country.polygons.forEach { polygon -> polygon.rings.forEach(extent::include) }
            // Bounds are gathered in integer grid units and converted to world space only once.
            return extent.toWorldRect()
        }
    }
}

private const val MIN_AREA_VERTICES = 3

/** Grid -> world coordinates. */
@Suppress("MagicNumber") // 1000 is the grid scale of the world geometry
internal fun worldXOfGrid(x: Int): Float = MercatorProjection.worldX(x.toDouble() / 1000).toFloat()

/**
 * For example, grid y 12345 is projected as 12.345.
 */
@Suppress("MagicNumber") // 1000 is the grid scale of the world geometry
internal fun worldYOfGrid(y: Int): Float = MercatorProjection.worldY(y.toDouble() / 1000).toFloat()
