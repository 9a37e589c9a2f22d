/*
 * Pairs a circle layer's ids and starting style with state that a canvas renderer can change
 * later.
 */
package com.brivofen.ui.map.canvas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivofen.ui.map.adapter.CircleStyle

class CanvasCircleLayer(
    val id: String,
    val sourceId: String,
    val style: CircleStyle,
) {
    /**
     * Compose snapshot state, so readers in composition or drawing see changes; values start from
     * style, whose reference stays fixed.
     */
    var radius by mutableFloatStateOf(style.radius)
    var opacity by mutableFloatStateOf(style.opacity)
    /**
     * Starts as one constant color taken from style.
     */
    var colorRule: CircleColorRule by mutableStateOf(CircleColorRule.Constant(style.color))
}
