/*
 * Tears down a multi-hop route. release marks the cached keys for the route's entry and exit
 * servers as torn down, then launches the server-side disconnect in the given scope and returns
 * immediately. Failures only reach warn, and onReleased runs afterwards in the same coroutine.
 */
package com.brivofen.ui.platform

import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.markRouteTornDown
import com.brivofen.data.server.ServerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Releases a multi-hop route ([MultiHopRoute.id]) on the server, fire-and-forget in [scope].
 * A failed release is reported through [warn].
 *
 * [onReleased] fires after each release attempt, whether it succeeded or not.
 */
internal class MultiHopRouteRelease(
    private val serverRepository: ServerRepository,
    private val serverKeyCache: ServerKeyCache?,
    private val scope: CoroutineScope,
    private val warn: (message: String) -> Unit,
    private val onReleased: (MultiHopRoute) -> Unit = {},
) {
    fun release(route: MultiHopRoute) {
        // Cached server keys for this route's entry and exit are marked torn down only when
        // both nodes are known.
        val nodesKnown = route.entryServerId.isNotEmpty() && route.exitServerId.isNotEmpty()
        if (nodesKnown) serverKeyCache?.markRouteTornDown(route.entryServerId, route.exitServerId)
        // release returns before this work finishes, so callers cannot assume the route is
        // released when it returns.
        scope.launch {
            // multiHopDisconnect yields a Result, so a failure is reported instead of thrown, and
            // the coroutine always reaches onReleased.
            serverRepository.multiHopDisconnect(route.id).onFailure { e ->
                warn("Failed to release multi-hop route: ${e.message}")
            }
            // Marked again once the server-side release has completed.
            if (nodesKnown) serverKeyCache?.markRouteTornDown(route.entryServerId, route.exitServerId)
            onReleased(route)
        }
    }
}
