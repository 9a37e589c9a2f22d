package com.brivofen.ui.map.canvas

import androidx.compose.runtime.mutableStateListOf
import com.brivofen.ui.map.adapter.LayerPlacement

/**
 * Упорядоченный стек произвольных слоёв на холсте.
 *
 * Индекс в списке задаёт порядок отрисовки (z-order); circle-слои
 * дополнительно индексируются по id.
 */
class CanvasLayerStack {

    private val _entries = mutableStateListOf<CanvasLayerEntry>()

    val entries: List<CanvasLayerEntry> get() = _entries

    /** Поиск circle-слоя по id. */
    private val circlesById = HashMap<String, CanvasCircleLayer>()

    fun circleLayer(id: String): CanvasCircleLayer? = circlesById[id]

    /**
     * Заменить все слои стилевого spec. Они всегда вставляются в самый низ
     * стека. Повторный вызов с тем же списком — idempotent.
     */
    fun setStyleLayers(ids: List<String>) {
        // Dropping old style refs before inserting the new ones at index 0 keeps them in the given
        // order beneath every circle, so a repeated call yields the same stack.
        _entries.removeAll { it is CanvasLayerEntry.StyleLayerRef }
        _entries.addAll(0, ids.map { CanvasLayerEntry.StyleLayerRef(it) })
    }

    /**
     * Добавить круговой слой в указанную позицию. Повторное добавление с
     * тем же id — no-op (false): **первое** добавление побеждает.
     * Возвращает true, если слой реально добавлен.
     */
    fun add(layer: CanvasCircleLayer, placement: LayerPlacement): Boolean {
        // The id check covers style refs too, so a circle whose id matches a style layer is
        // rejected.
        if (indexOf(layer.id) >= 0) return false
        val index = when (placement) {
            LayerPlacement.Top -> _entries.size
            is LayerPlacement.Above -> anchorIndex(placement.layerId)?.plus(1) ?: _entries.size
            is LayerPlacement.Below -> anchorIndex(placement.layerId) ?: _entries.size
        }
        _entries.add(index, CanvasLayerEntry.Circle(layer))
        circlesById[layer.id] = layer
        return true
    }

    /** Удалить circle-слой по id. Слои стилевого спека НЕ удаляются. */
    fun remove(id: String): Boolean {
        val index = indexOf(id)
        // A missing id (index -1) or a style ref with that id returns false and leaves the stack
        // unchanged.
        _entries.getOrNull(index) as? CanvasLayerEntry.Circle ?: return false
        _entries.removeAt(index)
        circlesById.remove(id)
        return true
    }

    /** Снести все circle-слои. */
    fun clear() {
        _entries.removeAll { it is CanvasLayerEntry.Circle }
        circlesById.clear()
    }

    private fun indexOf(id: String): Int = _entries.indexOfFirst { it.id == id }

    /**
     * Maps the -1 "not found" result to null for the placement fallbacks.
     */
    private fun anchorIndex(id: String): Int? = indexOf(id).takeIf { it >= 0 }
}
