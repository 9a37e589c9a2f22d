package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Форма страны, полностью в мировой системе координат.
 *
 * [labelWorld] — точка, где якорить подпись.
 * [bounds] — охватывающий прямоугольник формы.
 */
class CountryShape(
    source: WorldCountry,
    val labelWorld: Offset,
    val bounds: Rect,
    val lodCount: Int,
) {
    val code: String = source.code
    val name: String = source.name
    val abbrev: String = source.abbrev

    /** Свойства для фильтрации геометрии: код страны под ключом `ADM0_A3`. */
    val filterProps: Map<String, String> = mapOf("ADM0_A3" to code)

    val parts: List<ShapePart> = source.polygons.map { polygon -> ShapePart(polygon, lodCount) }

    private val rings: List<ProjectedRing> = parts.flatMap { it.rings }

    /**
     * Тест попадания точки ([worldX], [worldY]) в форму страны по правилу
     * even-odd: каждое кольцо, для которого [ProjectedRing.crossesOddTimes]
     * истинно, переключает признак «внутри». [lod] ограничивается
     * диапазоном `0..lodCount - 1`.
     */
    fun containsWorldPoint(worldX: Float, worldY: Float, lod: Int): Boolean {
        // The upper bound is kept at least 0 so coerceIn never gets an empty range when lodCount
        // is 0 or less. Example: lodCount 3 maps lod 7 to 2 and -1 to 0.
        val lodClamped = lod.coerceIn(0, (lodCount - 1).coerceAtLeast(0))
        var inside = false
        // Rings from all parts are pooled, so a point inside an outer ring and one of its holes
        // toggles twice and ends outside.
        for (r in rings) {
            if (r.crossesOddTimes(worldX, worldY, lodClamped)) inside = !inside
        }
        return inside
    }
}
