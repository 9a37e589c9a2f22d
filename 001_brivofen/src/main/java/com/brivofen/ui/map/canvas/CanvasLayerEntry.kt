package com.brivofen.ui.map.canvas

/**
 * One layer entry: either a reference to a style layer ([StyleLayerRef]) or a circle data layer
 * ([Circle]).
 */
sealed class CanvasLayerEntry {
    /**
     * For a circle the id is read from the wrapped layer on each access and never stored
     * separately.
     */
    abstract val id: String

    /** A reference to a style layer by its id. */
    data class StyleLayerRef(override val id: String) : CanvasLayerEntry()

    /** A circle data layer; its id is the layer's own. */
    data class Circle(val layer: CanvasCircleLayer) : CanvasLayerEntry() {
        override val id: String get() = layer.id
    }
}
