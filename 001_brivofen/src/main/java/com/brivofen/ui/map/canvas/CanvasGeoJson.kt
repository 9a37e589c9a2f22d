/*
 * Turns GeoJSON text into CanvasPoints. It accepts a FeatureCollection, a single Feature or a bare
 * Point. Unparsable text, a non-object root or any other type yields an empty list, and a warning
 * is logged only when parsing fails. Each point needs a Point geometry with numeric longitude and
 * latitude, which are projected to Mercator world coordinates here, and its primitive properties
 * are carried along as strings.
 */
package com.brivofen.ui.map.canvas

import com.brivofen.ui.util.UiLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Minimal GeoJSON → [CanvasPoint] mapper: only `Point` geometries, Mercator-projected at
 * parse time. Non-null primitive property values are kept as their string content.
 */
object CanvasGeoJson {

    fun parsePoints(json: String): List<CanvasPoint> {
        val root = runCatching { Json.parseToJsonElement(json) }
            .onFailure { UiLog.w("CanvasGeoJson: document is not JSON, source left empty: ${it.message}") }
            .getOrNull() as? JsonObject ?: return emptyList()

        return when (root.typeName()) {
            TYPE_FEATURE_COLLECTION -> {
                // A missing or non-array features member counts as empty. Non-object entries and
                // features without a usable Point are dropped instead of failing the whole list.
                val features: List<JsonElement> = root[KEY_FEATURES] as? JsonArray ?: emptyList()
                features.mapNotNull { (it as? JsonObject)?.featurePoint() }
            }
            TYPE_FEATURE -> listOfNotNull(root.featurePoint())
            // A bare geometry has no properties, so it gets an empty map.
            TYPE_POINT -> listOfNotNull(root.geometryPoint(emptyMap()))
            else -> emptyList()
        }
    }

    private fun JsonObject.typeName(): String? = (this[KEY_TYPE] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.featurePoint(): CanvasPoint? {
        val geometry = this[KEY_GEOMETRY] as? JsonObject ?: return null
        return geometry.geometryPoint(stringProps(this[KEY_PROPERTIES] as? JsonObject))
    }

    private fun JsonObject.geometryPoint(props: Map<String, String>): CanvasPoint? {
        val coords = this[KEY_COORDINATES] as? JsonArray
        val lon = coords?.getOrNull(0)?.asDouble()
        val lat = coords?.getOrNull(1)?.asDouble()
        // Extra coordinate entries beyond the first two are ignored. A missing or non-numeric lon
        // or lat, or any type other than Point, yields null.
        if (typeName() != TYPE_POINT || lon == null || lat == null) return null
        return CanvasPoint(
            worldX = MercatorProjection.worldX(lon).toFloat(),
            worldY = MercatorProjection.worldY(lat).toFloat(),
            props = props,
        )
    }

    /**
     * Quoted numeric strings also parse, because doubleOrNull reads the primitive's content.
     */
    private fun JsonElement.asDouble(): Double? = (this as? JsonPrimitive)?.doubleOrNull

    private fun stringProps(properties: JsonObject?): Map<String, String> {
        if (properties.isNullOrEmpty()) return emptyMap()

        val out = HashMap<String, String>(properties.size)
        for ((key, value) in properties) {
            val primitive = value as? JsonPrimitive ?: continue
            // JSON nulls are skipped, while numbers and booleans keep their literal text: 3
            // becomes "3" and true becomes "true".
            if (primitive is JsonNull) continue
            out[key] = primitive.content
        }
        return out
    }

    private const val KEY_TYPE: String = "type"
    private const val KEY_FEATURES: String = "features"
    private const val KEY_GEOMETRY: String = "geometry"
    private const val KEY_PROPERTIES: String = "properties"
    private const val KEY_COORDINATES: String = "coordinates"
    private const val TYPE_FEATURE_COLLECTION: String = "FeatureCollection"
    private const val TYPE_FEATURE: String = "Feature"
    private const val TYPE_POINT: String = "Point"
}
