package com.brivofen.ui.map.canvas

/** Кольцо: целочисленные координаты точек и их уровни детализации. */
class WorldRing(
    val xs: IntArray,
    val ys: IntArray,
    /** Уровень детализации точек. */
    val lod: ByteArray,
) {
    /**
     * Size is read from xs alone; nothing checks that ys and lod have the same length.
     */
    val size: Int get() = xs.size
}
