package com.brivofen.ui.map.canvas

/** Точка в мировой системе координат с открытым набором свойств [props]. */
data class CanvasPoint(
    val worldX: Float,
    val worldY: Float,
    val props: Map<String, String>,
)
