package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Runs the refusals recorder. */
internal suspend fun startRefusalsRecorder(graph: UiGraph) {
    // Suspends until recordRefusals returns. Its exceptions propagate to the caller.
    DiagnosticEventRecorder.recordRefusals(graph)
}
