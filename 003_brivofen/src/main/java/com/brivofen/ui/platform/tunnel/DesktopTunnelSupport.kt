/*
 * Helps launch the tunnel cores and pace retries. It resolves canonical paths and starts the
 * WebSocket core, wrapping launch failures in WebSocketCoreException. After a failed attempt that
 * was not intercepted, it sleeps so that a quick failure does not retry at once.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import com.brivofen.vpn.OpenFluxCoreSpec
import java.io.File
import java.io.IOException

/** Minimum time a fast-failed attempt takes before the next one. */
private const val PROBE_RETRY_FLOOR_MS = 400L

private const val NANOS_PER_MILLI = 1_000_000L

/** The canonical path of [file], or null when it cannot be resolved. */
internal fun canonicalPathOrNull(file: File): String? =
    runCatching { file.canonicalPath }.getOrNull()

/** Start the WebSocket core, wrapping a launch failure in [WebSocketCoreException]. */
internal fun startWebSocketCore(
    core: OpenFluxProcess?,
    coreSpec: OpenFluxCoreSpec,
    deadlineNanos: Long,
    isAborted: () -> Boolean,
) {
    // Null means the launch succeeded. Any non-null value becomes the cause of a single
    // WebSocketCoreException, so an absent core and an IOException reach the caller the same way.
    val launchFailure =
        if (core == null) {
            CoreLaunchException(
                EngineBlockKind.MISSING,
                null,
                "the WebSocket core is not in the app resources",
            )
        } else {
            try {
                core.start(coreSpec, deadlineNanos, isAborted)
                null
            } catch (launchRejected: CoreStartAbortedException) {
                // An aborted start is not a launch failure; let it through unwrapped.
                throw launchRejected
            } catch (launchFailed: IOException) {
                launchFailed
            }
        }
    if (launchFailure != null) throw WebSocketCoreException(launchFailure)
}

/**
 * After a failed, non-intercepted attempt, blocks until [PROBE_RETRY_FLOOR_MS] have passed
 * since the attempt started (measured with `nanoTime`).
 */
internal fun pauseAfterFastFailure(attemptStartedNanos: Long, failed: Boolean, intercepted: Boolean) {
    if (!failed || intercepted) return
    // For example, an attempt that failed after 150 ms sleeps for 250 ms. An attempt that took 400
    // ms or more, succeeded, or was intercepted does not wait.
    val elapsed = (System.nanoTime() - attemptStartedNanos) / NANOS_PER_MILLI
    if (elapsed < PROBE_RETRY_FLOOR_MS) Thread.sleep(PROBE_RETRY_FLOOR_MS - elapsed)
}
