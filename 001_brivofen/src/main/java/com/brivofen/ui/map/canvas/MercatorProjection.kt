package com.brivofen.ui.map.canvas

import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.ranges.coerceIn

/**
 * Web-Mercator projection in the `z = 0` world plane.
 *
 * The whole world maps onto a [WORLD_SIZE] × [WORLD_SIZE] square, y pointing down
 * (north at the top).
 *
 * Longitude is linear in x; latitude is the inverse Gudermannian in y. Latitudes are
 * clamped to ±85.05112878° — the poles would be projected to infinity.
 */
object MercatorProjection {
    /** Side length of the whole world at zoom 0. */
    const val WORLD_SIZE: Double = 512.0

    /**
     * At this latitude worldY reaches exactly 0 and WORLD_SIZE, which keeps the projected world
     * square.
     */
    fun clampLatitude(lat: Double): Double = lat.coerceIn(-85.05112878, 85.05112878)

    /** Longitude → world-space x in `[0, WORLD_SIZE]`. Not wrapped. */
    fun worldX(lon: Double): Double = (lon + 180.0) / 360.0 * WORLD_SIZE

    /** Latitude → world-space y in `[0, WORLD_SIZE]`, top = north. */
    fun worldY(lat: Double): Double {
        // Clamping first keeps tan finite near the poles.
        val phi = clampLatitude(lat) * PI / 180.0
        // Example: lat 0 gives 256, and lat 85.05112878 gives asinh(tan φ) = π, which yields 0.
        return (1.0 - asinh(tan(phi)) / PI) / 2.0 * WORLD_SIZE
    }

    /** World-space x → longitude, the inverse of [worldX]. Not wrapped. */
    fun lonOf(worldX: Double): Double = worldX / WORLD_SIZE * 360.0 - 180.0

    /** World-space y → latitude, the inverse of [worldY]. */
    fun latOf(worldY: Double): Double {
        // Not clamped, so a worldY outside [0, WORLD_SIZE] returns a latitude beyond ±85.05°
        // rather than failing.
        val y = (1.0 - worldY / WORLD_SIZE * 2.0) * PI
        // Example: worldY 0 gives about 85.05°, and worldY 256 gives 0°.
        return atan(sinh(y)) * 180.0 / PI
    }

    /** Scale factor for [zoom]: `2^zoom`. */
    fun scaleForZoom(zoom: Double): Double = 2.0.pow(zoom)

    /** Shifts [lon] by a multiple of 360° so it lies as close as possible to [towards]. */
    fun unwrapLongitude(
        lon: Double,
        towards: Double,
    ): Double = lon + round((towards - lon) / 360.0) * 360.0

    /** Shifts [worldX] by a multiple of [WORLD_SIZE] so it lies as close as possible to [reference]. */
    fun nearestWorldX(
        worldX: Double,
        reference: Double,
    ): Double = worldX - round((worldX - reference) / WORLD_SIZE) * WORLD_SIZE

    /** Wraps any world-space x back into the canonical copy in `[0, WORLD_SIZE)`. */
    fun wrapWorldX(worldX: Double): Double = worldX - floor(worldX / WORLD_SIZE) * WORLD_SIZE
}
