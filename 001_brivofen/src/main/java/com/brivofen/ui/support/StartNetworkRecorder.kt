package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Runs the network recorder. */
internal suspend fun startNetworkRecorder(graph: UiGraph) {
    // Suspends until recordNetwork returns. Its exceptions propagate to the caller.
    DiagnosticEventRecorder.recordNetwork(graph)
}
