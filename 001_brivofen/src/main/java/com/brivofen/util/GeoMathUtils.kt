package com.brivofen.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Geometry on the globe, in degrees. */
object GeoMathUtils {

    /**
     * The great-circle distance between two points, as the angle in degrees at the centre of the
     * earth (0 for the same point, 180 for opposite points).
     */
    fun calculateDistanceDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return Math.toDegrees(2 * asin(min(1.0, sqrt(h))))
    }
}
