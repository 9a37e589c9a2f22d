package com.brivofen.ui.platform.macos

import com.sun.jna.Structure

/** JNA mapping of Foundation's `NSSize`: a width and a height as doubles. */
@Structure.FieldOrder("width", "height")
open class NSSize(
    @JvmField var width: Double = 0.0,
    @JvmField var height: Double = 0.0,
) : Structure() {

    /** For APIs that take or return the struct by value. */
    class ByValue(width: Double, height: Double) : NSSize(width, height), Structure.ByValue
}
