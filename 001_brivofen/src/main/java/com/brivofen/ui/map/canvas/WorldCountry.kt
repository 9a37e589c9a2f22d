package com.brivofen.ui.map.canvas

/**
 * A landmass: its three-character [code], display [name] and [abbrev], the label anchor in stored
 * units and its [polygons].
 */
class WorldCountry(
    val code: String,
    val name: String,
    val abbrev: String,
    val labelX: Int,
    val labelY: Int,
    val polygons: List<WorldPolygon>,
)
