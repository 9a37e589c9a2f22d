package com.brivofen.ui.map.canvas

/**
 * Decoded `files/map/world-geometry.bin`.
 *
 * Coordinates are the delta-decoded varints, kept as the exact integers the encoder stored. The
 * exact integer tolerance behind each LOD level is [lodTolerances].
 */
class WorldGeometry(
    /** Integer divisor from degrees to the stored units. */
    val scale: Int,
    /** `lodTolerances[k]` is the exact integer tolerance of LOD `k`; index 0 is full detail. */
    val lodTolerances: IntArray,
    val countries: List<WorldCountry>,
) {
    /**
     * When decoded, there is one entry per header LOD level, so every vertex lod index is below
     * it.
     */
    val lodCount: Int get() = lodTolerances.size
}
