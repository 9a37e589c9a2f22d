/*
 * Turns dial failures into an on-demand forced refresh of the working set, launched on the
 * supplied scope so the caller never waits. request checks that the source is active and compares
 * the injected clock with the time of the last forced refresh. It stamps the new time before
 * launching the refresh and reports the outcome through the injected log or warn callbacks.
 */
package com.brivofen.ui.platform

import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Self-heal for the working-set account source.
 *
 * <p>Call [request] when a dial fails after activating the source, and the working set is
 * refreshed with force on demand, never on a timer. The forced refresh is throttled to at most
 * one per [MIN_INTERVAL_MS] (5 minutes) so repeated failures can't hammer the backend. It no-ops
 * when the working-set source isn't active.
 */
class WorkingSetSelfHeal(
    private val workingSetConnectSource: WorkingSetConnectSource,
    private val workingSetRepository: WorkingSetRepository,
    private val scope: CoroutineScope,
    private val elapsedMillis: () -> Long,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
) {
    /** elapsedMillis of the last forced refresh, or null if none has run yet. */
    @Volatile private var lastForcedRefreshMs: Long? = null

    /**
     * Request a forced refresh of the working set (at most once per [MIN_INTERVAL_MS]). A no-op
     * outside the working-set source, and rate-limited otherwise. The result or failure is logged.
     */
    fun request(reason: String) {
        if (!workingSetConnectSource.isActive()) return
        val now = elapsedMillis()
        val last = lastForcedRefreshMs
        // With last at 1,000 and now at 250,000 the gap is 249,000, under 300,000, so the request
        // is dropped; at now 301,000 it goes through.
        if (last != null && now - last < MIN_INTERVAL_MS) return
        // Stamped before the launch, so the window counts from when a refresh starts, and a
        // refresh that fails still blocks retries for the whole window.
        lastForcedRefreshMs = now
        scope.launch {
            // A throwing refresh is caught here rather than reaching the scope, and the string
            // form of the result is what gets logged.
            runCatching { workingSetRepository.refresh(force = true) }
                .onSuccess { log("working set: forced refresh after $reason → $it") }
                .onFailure { warn("working set: forced refresh after $reason failed: ${it.message}") }
        }
    }

    private companion object {
        /** The window within which a second request is ignored. */
        const val MIN_INTERVAL_MS = 5 * 60_000L
    }
}
