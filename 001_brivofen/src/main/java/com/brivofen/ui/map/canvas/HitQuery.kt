package com.brivofen.ui.map.canvas

/** Query for screen-space tap.  @param xPx/@param yPx finger coordinates in pixels;
 *  @param tolerancePx touch target radius in pixels; @param density screen density. */
data class HitQuery(val xPx: Float, val yPx: Float, val tolerancePx: Float, val density: Float)
