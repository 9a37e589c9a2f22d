/*
 * Carries a rendered code's width, height and row-major ARGB pixel array.
 */
package com.brivofen.ui.install

internal class QrPixels(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
