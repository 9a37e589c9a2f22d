package com.brivofen.ui.map

/**
 * Holds the camera target the map was last asked to center on.
 */
internal class CameraTargetTracker(
    /** Whether reduced motion is requested. */
    val reducedMotion: Boolean,
) {
    /**
     * Last camera (lat,lon) the map was asked to be at; cleared on manual
     * moves.
     */
    var last: Pair<Double, Double>? = null
}
