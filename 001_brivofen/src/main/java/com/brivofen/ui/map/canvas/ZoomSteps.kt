/*
 * Returns the value of the stop reached by walking forward while the next stop's zoom is at most
 * the given zoom, with no interpolation.
 */
package com.brivofen.ui.map.canvas

/** Ступенчатая функция от зума по опорным точкам. */
class ZoomSteps<T>(
    private val stopZooms: DoubleArray,
    private val stopValues: List<T>,
) {
    init {
        require(stopZooms.isNotEmpty() && stopZooms.size == stopValues.size) { "stops mismatch" }
    }

    fun at(zoom: Double): T {
        var i = 0
        // For example, stops 0 and 5 with values a and b return b at zoom 5.
        while (i + 1 < stopZooms.size && stopZooms[i + 1] <= zoom) i++
        return stopValues[i]
    }

    companion object {
        fun <T> constant(value: T) = ZoomSteps(doubleArrayOf(0.0), listOf(value))
    }
}
