package com.brivofen.ui.map.adapter

/** Minimal styling contract for a circle (marker) layer. */
data class CircleStyle(
    val radius: Float,
    val color: Long,                 // ARGB
    val opacity: Float = 1f,
    val strokeWidth: Float = 0f,
    val strokeColor: Long = 0xFFFFFFFF,
    val strokeOpacity: Float = 1f,
)
