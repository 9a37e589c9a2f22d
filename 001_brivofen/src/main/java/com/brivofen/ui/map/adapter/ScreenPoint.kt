package com.brivofen.ui.map.adapter

/** Screen-space coordinate returned by NativeMapAdapter.project(). */
data class ScreenPoint(val x: Float, val y: Float)
