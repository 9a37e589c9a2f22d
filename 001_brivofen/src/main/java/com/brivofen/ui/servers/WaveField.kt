/*
 * Sums sine terms over an arc position and a phase; every array must be at least as long as freqs.
 */
package com.brivofen.ui.servers

import kotlin.math.sin

class WaveField(
    private val freqs: IntArray,
    private val speeds: IntArray,
    private val amps: FloatArray,
    private val shifts: FloatArray,
) {
    fun at(arc: Float, phase: Float): Float {
        var v = 0f
        for (j in freqs.indices) {
            // 6.2831855f is 2π
            v += amps[j] * sin(6.2831855f * (freqs[j] * arc + speeds[j] * phase) + shifts[j])
        }
        return v
    }
}
