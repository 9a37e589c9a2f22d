/*
 * Prints warnings to stdout with the same prefix scheme as the other levels.
 */
package com.brivofen.ui.util

internal fun platformLogWarn(message: String) {
    println("W/SharedUi: $message")
}
