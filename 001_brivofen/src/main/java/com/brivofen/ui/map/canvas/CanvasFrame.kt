package com.brivofen.ui.map.canvas

/**
 * Everything one repaint needs: camera, viewport, style, shapes, layers and their sources.
 */
class CanvasFrame(
    val camera: CameraState,
    val viewport: Viewport,
    val style: CanvasStyle?,
    val shapes: CountryShapes?,
    val fillFilters: Map<String, String>,
    val layers: List<CanvasLayerEntry>,
    val sources: Map<String, CanvasPointSource>,
    val baseLayerMarginDp: Float,
)
