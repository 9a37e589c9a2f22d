/*
 * Each level passes its message unchanged to a per-platform function, so shared code can log
 * without knowing where the output goes.
 */
package com.brivofen.ui.util

/**
 * Lightweight logging used across commonMain.
 *
 * Each platform supplies its own writer; the desktop one prints to stdout,
 * with the trimmed stack trace appended for errors.
 */
internal object UiLog {
    fun d(message: String) {
        platformLogDebug(message)
    }

    fun w(message: String) {
        platformLogWarn(message)
    }

    fun e(
        throwable: Throwable?,
        message: String,
    ) {
        platformLogError(throwable, message)
    }
}
