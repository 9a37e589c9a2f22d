package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Records the account step of the diagnostic trail for [graph]. */
internal suspend fun recordAccountStep(graph: UiGraph) {
    // Forwards to the shared recorder object and suspends while that call runs.
    DiagnosticEventRecorder.recordAccount(graph)
}
