/*
 * Immutable settings for one glow layer, read by GlowLayer.build.
 */
package com.brivofen.ui.servers

class GlowLayerSpec(
    val profile: GlowProfile,
    val field: WaveField,
    val swell: Float,
    val shimmer: Float,
    val colorShift: Float,
    val colorLaps: Int,
)
