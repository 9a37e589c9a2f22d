package com.brivofen.ui.map.canvas

/**
 * Стилизация карты как данные: упорядоченный набор слоёв с поиском по id.
 */
class CanvasStyle(val layers: List<StyleLayer>) {
    /**
     * With duplicate ids the last layer wins here, while layerIds keeps every entry.
     */
    private val byId: Map<String, StyleLayer> = layers.associateBy { it.id }

    /** id слоёв в том же порядке, что и [layers]. */
    val layerIds: List<String> = layers.map { it.id }

    fun layer(id: String): StyleLayer? = byId[id]
}
