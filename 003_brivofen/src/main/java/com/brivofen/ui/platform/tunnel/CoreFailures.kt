/*
 * Turns a failed core-process launch into a CoreLaunchException by reading the OS error code from
 * the exception message and judging whether the binary is missing or blocked.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import com.brivofen.util.DesktopOs
import java.io.File

/** The OS error code a failed process launch reports as `error=N`. */
private val OS_ERROR_CODE = Regex("""error=(\d+)""")

/** `CreateProcess` / `execvp` failure codes ("The system cannot find the file…"). */
private const val ERROR_FILE_NOT_FOUND = 2
private const val ERROR_PATH_NOT_FOUND = 3
private const val ENOENT = 2

/** Build [CoreLaunchException] from a failure to launch the core [binary]. */
internal fun coreLaunchFailure(error: Throwable, binary: File): CoreLaunchException {
    val message = error.message ?: error.javaClass.name
    // Takes the first error=N in the message and yields null when none is present.
    val code = OS_ERROR_CODE.find(message)?.groupValues?.get(1)?.toIntOrNull()
    val notFound = code in (if (DesktopOs.isWindows) setOf(ERROR_FILE_NOT_FOUND, ERROR_PATH_NOT_FOUND) else setOf(ENOENT))
    // Missing is chosen if the code means not-found or the path is no regular file; otherwise the
    // existing binary counts as blocked.
    val kind = if (notFound || !binary.isFile) EngineBlockKind.MISSING else EngineBlockKind.BLOCKED
    return CoreLaunchException(kind, code, message)
}
