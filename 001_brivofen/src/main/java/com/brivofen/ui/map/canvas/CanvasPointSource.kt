package com.brivofen.ui.map.canvas

/**
 * Декларативный источник точек: неизменяемый снимок в **мировой** системе
 * координат. Сравнивается по значению.
 */
data class CanvasPointSource(
    val id: String,
    val points: List<CanvasPoint>,
)
