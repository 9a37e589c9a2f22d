package com.brivofen.ui.map.canvas

import kotlin.math.min

/** Pure derivation of the line glow geometry from line width and blur, in dp. */
internal object LineShaderModel {
    /** Outset = widthDp/2 + 1/(2*density); zero if the line has no width. */
    fun outsetDp(widthDp: Float, density: Float): Float =
        if (widthDp > 0f) widthDp / 2f + 1f / (2f * density) else 0f

    /** Falloff ramp = blurDp + 1/density. */
    fun rampDp(blurDp: Float, density: Float): Float = blurDp + 1f / density

    /** Stroke width: the outset itself while it fits within the ramp, otherwise `2*outset - ramp`. */
    fun strokeWidthDp(outsetDp: Float, rampDp: Float): Float =
        if (outsetDp <= rampDp) outsetDp else 2f * outsetDp - rampDp

    /** Peak opacity at the line: `min(1, outset/ramp)`. */
    fun peakAlpha(outsetDp: Float, rampDp: Float): Float = min(1f, outsetDp / rampDp)
}
