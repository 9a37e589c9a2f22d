package com.brivofen.ui.servers

import kotlin.math.PI
import kotlin.math.roundToInt

/**
 * Samples a closed, rounded card perimeter -- straights as straights,
 * corners as arcs -- into a fixed-size ring buffer.
 *
 * Each sample carries the edge *kind* it was generated on (0..3 for the
 * sides, 4..7 for the corners) and the outward normal it was generated
 * with. [offsetInto] extrudes a sample along that constant normal.
 */
class GlowPerimeter {

    /**
     * 192 is exactly what layout writes: each of the 4 sides gets its pair's share of 80 (so 160
     * straight samples), plus 4 corners of 8.
     */
    val count = GLOW_PERIMETER_SAMPLES

    private val px = FloatArray(count)
    private val py = FloatArray(count)
    private val nx = FloatArray(count)
    private val ny = FloatArray(count)

    /**
     * Perimeter fraction of each sample, measured along the walk that starts
     * at the top straight.
     */
    val arc = FloatArray(count)

    /**
     * Distance from each sample to the nearest straight/arc *join*: zero
     * everywhere on the arcs, positive across each straight.
     */
    val joinDistance = FloatArray(count)
    private val kind = IntArray(count)

    var cornerRadius = 0f
        private set

    private var width = 0f
    private var height = 0f

    /**
     * Rebuilds the sample ring for a card of the given size and resolved
     * corner radius.
     */
    fun layout(w: Float, h: Float, r: Float) {
        width = w
        height = h
        cornerRadius = r
        // A radius over half the size gives zero-length straights rather than negative ones.
        val innerW = (w - 2f * r).coerceAtLeast(0f)
        val innerH = (h - 2f * r).coerceAtLeast(0f)
        val arcLen = PI.toFloat() / 2f * r
        // The floor of 1 keeps the arc fractions finite when the size and radius are all zero.
        val perimeter = (2f * (innerW + innerH) + 4 * arcLen).coerceAtLeast(1f)

        // 80 straight samples split between the top/bottom pair and the
        // left/right pair in proportion to their real length.
        val straightSamples = 80
        val totalStraight = innerW + innerH
        // For example, innerW 300 and innerH 100 give 60 per top/bottom side and 20 per left/right
        // side. The clamp keeps every side at least one sample; with no straights the split is
        // 40/40.
        val horizontalSides = if (totalStraight > 0f)
            (straightSamples * innerW / totalStraight).roundToInt().coerceIn(1, straightSamples - 1)
        else straightSamples / 2
        val verticalSides = straightSamples - horizontalSides

        // One shared walk, columns written as it goes, so px/py/nx/ny/kind/arc
        // can never disagree about where a station is.
        val builder = Cursor(perimeter)
        for (side in 0 until 4) {
            val centredOnSide = side % 2 == 0
            val onTopOrBottom = side == 0 || side == 2
            side(
                builder = builder,
                n = if (centredOnSide) horizontalSides else verticalSides,
                side = side,
                length = if (onTopOrBottom) innerW else innerH,
            )
            // Walk order: top, corner 1, right, corner 2, bottom, corner 3, left, corner 0.
            corner(builder, cornerIndex = (side + 1) % 4)
        }
    }

    /**
     * Extrudes sample [index] by [offset]; a negative offset travels inward.
     *
     * Inward travel is limited to a fraction of the shorter half-axis. Corner
     * samples keep a rounded inner contour, and straight samples are clamped
     * so they stay clear of the shrunken corners.
     */
    fun offsetInto(index: Int, offset: Float, out: FloatArray, at: Int) {
        if (offset >= 0f) {
            out[at] = px[index] + offset * nx[index]
            out[at + 1] = py[index] + offset * ny[index]
            return
        }
        val inward = -offset
        val minSemiAxis = kotlin.math.min(width, height) / 2f
        // Inward travel is capped; for 200x100 the cap is 50 / 1.8, about 27.8.
        val maximalInwardSize = kotlin.math.min(inward, minSemiAxis / 1.8f)
        // The 0.8 floor keeps the inner corner rounded once the inset passes cornerRadius. For
        // example, r 10 and inset 20 give innerRadius 16.
        val innerRadius =
            kotlin.math.max(
                cornerRadius - maximalInwardSize,
                0.8f * maximalInwardSize,
            )
        // This is zero while cornerRadius - inset wins. Otherwise the inner circle's centre moves
        // further in: 26 in the example above.
        val overshoot = maximalInwardSize + innerRadius - cornerRadius
        val kindIndex = kind[index]
        if (kindIndex >= 4) {
            // The diagonals point out toward their corner, as corner() reads their signs, so
            // subtracting moves the centre inward.
            val cornerIndex = kindIndex - 4
            // px - cornerRadius * n is the corner circle's centre; shift it
            // along the diagonal and extrude again by the inner radius.
            out[at] = px[index] -
                cornerRadius * nx[index] -
                overshoot * CORNER_DIAGONAL_X[cornerIndex] +
                innerRadius * nx[index]
            out[at + 1] = py[index] -
                cornerRadius * ny[index] -
                overshoot * CORNER_DIAGONAL_Y[cornerIndex] +
                innerRadius * ny[index]
            return
        }
        val traversed = maximalInwardSize + innerRadius
        var x = px[index] - maximalInwardSize * nx[index]
        var y = py[index] - maximalInwardSize * ny[index]
        when (kindIndex) {
            // The max() stops the range from inverting when the card is narrower than 2 *
            // traversed, since coerceIn throws when min > max.
            0, 2 -> x = x.coerceIn(traversed, kotlin.math.max(traversed, width - traversed))
            else -> y = y.coerceIn(traversed, kotlin.math.max(traversed, height - traversed))
        }
        out[at] = x
        out[at + 1] = y
    }

    private class Cursor(val perimeter: Float) {
        var index = 0
        var travelled = 0f
    }

    private fun side(builder: Cursor, n: Int, side: Int, length: Float) {
        val x0 = when (side) {
            0 -> cornerRadius
            1 -> width
            2 -> width - cornerRadius
            else -> 0f
        }
        val y0 = when (side) {
            0 -> 0f
            1 -> cornerRadius
            2 -> height
            else -> height - cornerRadius
        }
        for (i in 0 until n) {
            // Samples sit at segment midpoints, never on a join. For example, n 4 over 100 gives
            // 12.5, 37.5, 62.5 and 87.5.
            val s = (i + 0.5f) / n * length
            // Post-increment: this claims the current slot, then advances.
            val slot = builder.index++
            px[slot] = x0 + SIDE_DIR_X[side] * s
            py[slot] = y0 + SIDE_DIR_Y[side] * s
            nx[slot] = SIDE_NORMAL_X[side]
            ny[slot] = SIDE_NORMAL_Y[side]
            kind[slot] = side
            arc[slot] = (builder.travelled + s) / builder.perimeter
            joinDistance[slot] = kotlin.math.min(s, length - s)
        }
        builder.travelled += length
    }

    private fun corner(builder: Cursor, cornerIndex: Int) {
        val cx = if (CORNER_DIAGONAL_X[cornerIndex] < 0f) {
            cornerRadius
        } else {
            width - cornerRadius
        }
        val cy = if (CORNER_DIAGONAL_Y[cornerIndex] < 0f) {
            cornerRadius
        } else {
            height - cornerRadius
        }
        // Dividing by 7 puts the first and last stations on the arc's two ends.
        for (station in 0 until 8) {
            val slot = builder.index++
            val unitX = CORNER_UNIT_X[cornerIndex * 8 + station]
            val unitY = CORNER_UNIT_Y[cornerIndex * 8 + station]
            px[slot] = cx + cornerRadius * unitX
            py[slot] = cy + cornerRadius * unitY
            // px is always centre + cornerRadius * n, so the outward normal
            // is exactly this unit vector.
            nx[slot] = unitX
            ny[slot] = unitY
            kind[slot] = 4 + cornerIndex
            arc[slot] = (builder.travelled + PI.toFloat() / 2f * cornerRadius *
                station / 7) / builder.perimeter
            joinDistance[slot] = 0f
        }
        builder.travelled += PI.toFloat() / 2f * cornerRadius
    }

    private companion object {
        // Capacity of the sample ring.
        const val GLOW_PERIMETER_SAMPLES = 192
    }
}
