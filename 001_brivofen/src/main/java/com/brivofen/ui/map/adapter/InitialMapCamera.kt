package com.brivofen.ui.map.adapter

/** Initial camera position for the map. */
data class InitialMapCamera(val lat: Double, val lon: Double, val zoom: Double)
