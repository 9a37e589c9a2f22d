package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Records the settings step of the diagnostic trail for [graph]. */
internal suspend fun recordSettingsStep(graph: UiGraph) {
    // Forwards to the shared recorder object and suspends while that call runs.
    DiagnosticEventRecorder.recordSettings(graph)
}
