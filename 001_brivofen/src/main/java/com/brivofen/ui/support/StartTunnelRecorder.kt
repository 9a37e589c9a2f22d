package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Runs the tunnel recorder. */
internal suspend fun startTunnelRecorder(graph: UiGraph) {
    // Suspends until recordTunnel returns. Its exceptions propagate to the caller.
    DiagnosticEventRecorder.recordTunnel(graph)
}
