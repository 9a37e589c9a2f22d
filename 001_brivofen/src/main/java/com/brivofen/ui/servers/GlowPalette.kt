package com.brivofen.ui.servers

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlin.math.floor
import kotlin.math.roundToInt

/** Four-stop cycling colour sweep for the glow bands. Keeps the stop
 *  colours in a reused [rgb] buffer so per-frame lookups do not allocate. */
class GlowPalette {
    // RGB channels of the four cycling stops, three floats per stop.
    private val rgb = FloatArray(12)

    /**
     * Requires at least four stops, and only the first four are read.
     */
    fun load(stops: List<State<Color>>) {
        for (i in 0 until 4) {
            val c = stops[i].value
            rgb[i * 3] = c.red
            rgb[i * 3 + 1] = c.green
            rgb[i * 3 + 2] = c.blue
        }
    }

    /** RGB of the four-stop cycling rotation at perimeter position [u]
     *  (wrapped into [0,1)): smoothstep blend between neighbouring stops.
     *  Alpha is not included. */
    fun rgbAt(u: Float): Int {
        // For example, u = 1.3 gives x = 1.2, which blends stop 1 into stop 2 at smoothstep(0.2).
        val x = (u - floor(u)) * 4f
        // Clamping keeps the index in range if rounding makes x reach 4.
        val i0 = x.toInt().coerceIn(0, 3)
        // Stop 3 blends back into stop 0, closing the cycle.
        val i1 = (i0 + 1) % 4
        val f = smoothstep(x - i0)
        var out = 0
        for (c in 0..2) {
            val v = rgb[i0 * 3 + c] + (rgb[i1 * 3 + c] - rgb[i0 * 3 + c]) * f
            // Channels pack as 0xRRGGBB with the top byte left zero.
            out = (out shl 8) or (v * 255f).roundToInt().coerceIn(0, 255)
        }
        return out
    }
}
