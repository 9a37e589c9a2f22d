package com.brivofen.ui.map.canvas

import androidx.compose.runtime.mutableStateOf
import com.brivofen.ui.map.adapter.CircleStyle

/**
 * A circle layer bound to a source. The color rule is held in observable snapshot state.
 */
class CanvasCircleLayer(
    val id: String,
    val sourceId: String,
    val style: CircleStyle,
) {
    /**
     * Starts as the style's constant color. Assigning colorRule notifies snapshot readers.
     */
    private val colorRuleState = mutableStateOf<CircleColorRule>(CircleColorRule.Constant(style.color))

    /**
     * Radius and opacity are read from the style, not from snapshot state.
     */
    val radius: Float get() = style.radius
    val opacity: Float get() = style.opacity

    var colorRule: CircleColorRule
        get() = colorRuleState.value
        set(value) {
            colorRuleState.value = value
        }
}
