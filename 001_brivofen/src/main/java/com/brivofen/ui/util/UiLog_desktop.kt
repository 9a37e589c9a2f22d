/*
 * Prints errors to standard output, with any stack trace on following lines.
 */
package com.brivofen.ui.util

internal fun platformLogError(throwable: Throwable?, message: String) {
    val details = throwable?.let { "\n${it.stackTraceToString().trimEnd()}" }.orEmpty()
    println("E/SharedUi: $message$details")
}
