package com.brivofen.ui.servers

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Samples along each side of the rectangle. */
internal const val SIDE_SAMPLES = 160

/** Samples along each corner arc. */
private const val CORNER_SAMPLES = 8

/** Corner softening factor. */
internal const val CORNER_SOFTEN = 0.8f

/** Maximum slope of [smoothstep], reached at its midpoint. */
private const val SMOOTHSTEP_MAX_SLOPE = 1.5f

/** Number of rectangle corners. */
private const val CORNERS = 4

private const val CORNER_KIND = 4

// Side indices into the per-side direction and normal tables.
private const val SIDE_TOP = 0
private const val SIDE_RIGHT = 1
private const val SIDE_BOTTOM = 2

/** One half. */
private const val HALF = 0.5f

/** Lower bound for the rectangle perimeter. */
private const val MIN_PERIMETER = 1f

/** Two triangles per quad. */
private const val INDICES_PER_QUAD = 6

/** Number of colour stops in the glow palette. */
internal const val PALETTE_STOPS = 4

/** Colour channels per palette stop. */
private const val RGB = 3

/** Bit width of one ARGB channel. */
private const val BYTE_BITS = 8

/** Largest 8-bit channel value, the ARGB clamp ceiling. */
private const val BYTE_MAX = 255

/** Bit position of the alpha channel in a packed ARGB int. */
private const val ALPHA_SHIFT = 24

/** Quarter turn, the angular span of each corner arc. */
private const val HALF_PI = 1.5707964f

/** Full turn. */
private const val TWO_PI = 6.2831855f

/**
 * Unit direction and outward normal of each side, in the order top, right, bottom, left
 * (y pointing down).
 */
internal val SIDE_DIR_X = floatArrayOf(1f, 0f, -1f, 0f)
internal val SIDE_DIR_Y = floatArrayOf(0f, 1f, 0f, -1f)
/**
 * Each normal equals (dirY, −dirX).
 */
internal val SIDE_NORMAL_X = floatArrayOf(0f, 1f, 0f, -1f)
internal val SIDE_NORMAL_Y = floatArrayOf(-1f, 0f, 1f, 0f)

/** Outward diagonal of each corner: top-left, top-right, bottom-right, bottom-left. */
internal val CORNER_DIAGONAL_X = floatArrayOf(-1f, 1f, 1f, -1f)
internal val CORNER_DIAGONAL_Y = floatArrayOf(-1f, -1f, 1f, 1f)

/** Unit vectors along the corner arcs, [CORNER_SAMPLES] per corner. */
internal val CORNER_UNIT_X = FloatArray(CORNERS * CORNER_SAMPLES) { cos(cornerAngle(it)) }
internal val CORNER_UNIT_Y = FloatArray(CORNERS * CORNER_SAMPLES) { sin(cornerAngle(it)) }

/** Clamps [x] into [0, 1] and applies the smoothstep curve `3t² − 2t³`. */
internal fun smoothstep(x: Float): Float {
    // E.g. x = 0.25 gives 0.15625.
    val t: Float = x.coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

internal fun argb(
    alpha: Float,
    rgb: Int,
): Int {
    // E.g. alpha 0.5 gives 127.5, rounded to 128 (0x80). rgb is ORed in unchanged, so its top byte
    // must be zero. NaN alpha throws.
    val value: Float = alpha * BYTE_MAX
    val channel: Int = value.roundToInt().coerceIn(0, BYTE_MAX)
    return channel shl ALPHA_SHIFT or rgb
}

/**
 * Triangle indices for a ring-structured mesh: sample `i`'s rings start at vertex `i * rings`,
 * and each sample is stitched to the next one (wrapping around) with two triangles per ring quad.
 */
internal fun stripIndices(
    samples: Int,
    rings: Int,
): ShortArray {
    // Size is samples × (rings − 1) × 6; e.g. 3 samples and 2 rings give 18. A rings value below 1
    // makes a negative size and throws.
    val indices = ShortArray(samples * (rings - 1) * INDICES_PER_QUAD)
    var p = 0

    // Indices above Short.MAX_VALUE wrap negative, so samples × rings must not exceed 32768.
    fun vertex(
        s: Int,
        r: Int,
    ): Short = (s * rings + r).toShort()

    for (i in 0 until samples) {
        // The modulo stitches the last sample back to sample 0, closing the loop.
        val next: Int = (i + 1) % samples
        for (k in 0 until rings - 1) {
            indices[p++] = vertex(i, k)
            indices[p++] = vertex(next, k)
            indices[p++] = vertex(next, k + 1)
            indices[p++] = vertex(i, k)
            indices[p++] = vertex(next, k + 1)
            indices[p++] = vertex(i, k + 1)
        }
    }
    return indices
}

/** Angle of a corner-arc sample: corner `k` spans π + k·π/2 to π + (k + 1)·π/2. */
private fun cornerAngle(index: Int): Float {
    val corner: Int = index / CORNER_SAMPLES
    val step: Int = index % CORNER_SAMPLES
    // The divisor is CORNER_SAMPLES − 1, so each arc's last sample lands on its end angle: indices
    // 7 and 8 both give 3π/2.
    return PI.toFloat() + HALF_PI * corner + HALF_PI * step / (CORNER_SAMPLES - 1)
}
