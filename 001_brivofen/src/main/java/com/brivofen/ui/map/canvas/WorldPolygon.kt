package com.brivofen.ui.map.canvas

/** Один полигон: список колец. */
class WorldPolygon(val rings: List<WorldRing>)
