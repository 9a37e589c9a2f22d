package com.brivofen.ui.map.adapter

/** Where in the style stack a new layer is inserted. */
sealed class LayerPlacement {
    /** Inserted immediately beneath the layer with [layerId]. */
    data class Below(val layerId: String) : LayerPlacement()

    /** Inserted immediately above the layer with [layerId]. */
    data class Above(val layerId: String) : LayerPlacement()

    /** Added at the top of the stack. */
    data object Top : LayerPlacement()
}
