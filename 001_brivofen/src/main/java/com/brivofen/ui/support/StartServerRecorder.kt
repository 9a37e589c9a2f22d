package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Runs the server recorder. */
internal suspend fun startServerRecorder(graph: UiGraph) {
    // Suspends until recordServer returns. Its exceptions propagate to the caller.
    DiagnosticEventRecorder.recordServer(graph)
}
