/*
 * Prints debug and error lines to stdout, each prefixed with its level letter.
 */
package com.brivofen.ui.util

internal fun platformLogDebug(message: String) {
    println("D/SharedUi: $message")
}

internal fun platformLogError(
    throwable: Throwable?,
    message: String,
) {
    // A null throwable gives an empty suffix, so the line ends right after the message.
    val details =
        throwable
            ?.let { "\n" + it.stackTraceToString().trimEnd() }
            .orEmpty()
    println("E/SharedUi: $message$details")
}
