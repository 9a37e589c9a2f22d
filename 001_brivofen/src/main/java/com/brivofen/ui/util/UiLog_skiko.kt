/*
 * Prints debug and warning messages to standard output, tagged by level.
 */
package com.brivofen.ui.util

internal fun platformLogDebug(message: String) {
    println("D/SharedUi: $message")
}

internal fun platformLogWarn(message: String) {
    println("W/SharedUi: $message")
}
