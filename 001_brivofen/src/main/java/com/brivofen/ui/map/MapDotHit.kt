/*
 * Holds one dot's code, x/y position and latitude/longitude as an immutable value with value-based
 * equality.
 */
package com.brivofen.ui.map

data class MapDotHit(
    val code: String,
    val dotX: Float,
    val dotY: Float,
    val lat: Double,
    val lon: Double,
)
