package com.brivofen.ui.servers

/** One glow layer of the mesh strip: its [spec] plus the geometry buffers,
 *  allocated once and refilled by [build] without further allocation. */
class GlowLayer(private val spec: GlowLayerSpec, samples: Int) {
    private val rings = spec.profile.rings
    private val inward = spec.profile.fracs.any { it < 0f }

    /** Largest inward flare reach in units of the band extent — normalises
     *  [taperZone]. 0 for outward-only profiles. */
    private val depthScale = spec.profile.fracs.maxOf { -it }.coerceAtLeast(0f)

    /**
     * Two floats per vertex and one vertex per sample per ring, so 100 samples with 3 rings gives
     * 600 floats.
     */
    val positions = FloatArray(samples * rings * 2)
    val colors = IntArray(samples * rings)
    val indices = stripIndices(samples, rings)

    fun build(perimeter: GlowPerimeter, extentPx: Float, alpha: Float, palette: GlowPalette, phase: Float) {
        val profile = spec.profile
        val colorPhase = spec.colorShift + spec.colorLaps * phase
        // Outward-only profiles skip the join taper, leaving zone and ramp at 0.
        val zone = if (inward) taperZone(extentPx, perimeter.cornerRadius) else 0f
        val ramp = if (inward) taperRamp(extentPx) else 0f
        for (i in 0 until perimeter.count) {
            val arc = perimeter.arc[i]
            val wave = spec.field.at(arc, phase)
            // A zero ramp applies the full swell everywhere and avoids dividing by zero.
            val swell = if (ramp > 0f) {
                spec.swell * smoothstep((perimeter.joinDistance[i] - zone) / ramp)
            } else spec.swell
            val extent = extentPx * (1f + swell * wave)
            // A wave of 1 keeps full alpha, while a wave of 0 dims it by shimmer/2.
            val strength = alpha * (1f - spec.shimmer * (1f - wave) / 2f)
            val rgb = palette.rgbAt(arc + colorPhase)
            for (k in 0 until rings) {
                // Vertices are sample-major, so ring k of sample i sits at i * rings + k.
                val v = i * rings + k
                perimeter.offsetInto(i, profile.fracs[k] * extent + profile.leadsPx[k], positions, v * 2)
                colors[v] = argb(strength * profile.alphas[k], rgb)
            }
        }
    }

    // For inward profiles the swell is suppressed within [taperZone] of a
    // join and ramps back in over [taperRamp].
    private fun taperZone(extentPx: Float, radius: Float): Float =
        (1.8f * depthScale * extentPx - radius).coerceAtLeast(0f)

    private fun taperRamp(extentPx: Float): Float = 2.6999998f * depthScale * extentPx * spec.swell
}
