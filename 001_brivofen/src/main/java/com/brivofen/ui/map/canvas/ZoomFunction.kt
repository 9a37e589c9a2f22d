/*
 * Maps a zoom level to a float by linear interpolation between paired stops, clamping to the first
 * or last value when the zoom is outside the stop range.
 */
package com.brivofen.ui.map.canvas

/** Кусочно-линейная функция от зума по опорным точкам. */
class ZoomFunction(
    private val stopZooms: DoubleArray,
    private val stopValues: FloatArray,
) {
    init {
        require(stopZooms.isNotEmpty() && stopZooms.size == stopValues.size) { "stops mismatch" }
    }

    fun at(zoom: Double): Float = when {
        zoom <= stopZooms.first() -> stopValues.first()
        zoom >= stopZooms.last() -> stopValues.last()
        else -> {
            var i = 1
            while (stopZooms[i] < zoom) i++
            val z0 = stopZooms[i - 1]
            val z1 = stopZooms[i]
            // For example, stops 0 and 10 with values 1 and 3 give t = 0.5 at zoom 5, which yields
            // 2.
            val t = ((zoom - z0) / (z1 - z0)).toFloat()
            stopValues[i - 1] + (stopValues[i] - stopValues[i - 1]) * t
        }
    }

    companion object {
        fun constant(value: Float) = ZoomFunction(doubleArrayOf(0.0), floatArrayOf(value))
    }
}
