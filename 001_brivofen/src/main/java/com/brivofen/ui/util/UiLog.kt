package com.brivofen.ui.util

/**
 * Logging for the shared UI; each platform supplies the actual output through
 * `expect`/`actual` functions.
 */
internal object UiLog {

    /** Logs a developer-facing diagnostic message. */
    fun d(message: String) = platformLogDebug(message)

    fun w(message: String) = platformLogWarn(message)
    /**
     * Throwable may be null; then only the message is logged, without a stack trace.
     */
    fun e(throwable: Throwable?, message: String) = platformLogError(throwable, message)
}
