/*
 * Defines camera moves (zoom, pan, center on coordinates, return home) as one interface for
 * callers.
 */
package com.brivofen.ui.map

interface MapCameraControl {
    fun zoomBy(delta: Double, animated: Boolean = true)
    fun panBy(dxPx: Float, dyPx: Float)
    fun centerOn(lat: Double, lon: Double)
    fun returnHome()
}
