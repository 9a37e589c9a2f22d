/*
 * Builds GeoJSON Point objects as kotlinx JsonObjects: pointFeature wraps pointGeometry in a
 * Feature with string properties, and featureCollection gathers finished features into one
 * FeatureCollection.
 */
package com.brivofen.ui.map

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Minimal GeoJSON builders for Point features. */
internal object MapGeoJson {
    fun pointGeometry(lat: Double, lon: Double): JsonObject = buildJsonObject {
        put("type", "Point")
        // GeoJSON coordinate order is [longitude, latitude].
        putJsonArray("coordinates") {
            add(lon)
            add(lat)
        }
    }

    fun pointFeature(
        lat: Double,
        lon: Double,
        props: Map<String, String> = emptyMap(),
    ): JsonObject = buildJsonObject {
        put("type", "Feature")
        put("geometry", pointGeometry(lat, lon))
        put(
            "properties",
            buildJsonObject {
                // Each entry becomes a string property; an empty map yields an empty properties
                // object, so the key is still present.
                props.forEach { (k, v) -> put(k, v) }
            },
        )
    }

    fun featureCollection(features: List<JsonObject>): JsonObject = buildJsonObject {
        put("type", "FeatureCollection")
        // Features go in as given and in list order, with no check that each one is a Feature.
        put("features", JsonArray(features))
    }
}
