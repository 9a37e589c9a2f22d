/*
 * Delegates environment recording to DiagnosticEventRecorder, suspending until that call finishes.
 */
package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph

/** Runs the environment recorder. */
internal suspend fun startEnvironmentRecorder(graph: UiGraph) {
    DiagnosticEventRecorder.recordEnvironment(graph)
}
