package com.brivofen.ui.map.canvas

/**
 * The camera without its viewport: the map's center, its zoom and a top
 * padding. This is what gestures, animations and flights start from and end at.
 */
data class CameraState(
  val lat: Double,
  val lon: Double,
  val zoom: Double,
  /**
   * Top obstruction in device px. A flight interpolates it alongside zoom.
   */
  val topPaddingPx: Float,
)
