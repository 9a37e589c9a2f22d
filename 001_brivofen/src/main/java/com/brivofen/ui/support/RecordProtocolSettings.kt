package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Passes every distinct protocol value to [ProtocolSettingRecorder].
 */
suspend fun recordProtocolSettings(graph: UiGraph) {
    // distinctUntilChanged skips repeats, so re-emitting the same protocol logs nothing.
    graph.protocolPreferences.protocolFlow
        .distinctUntilChanged()
        .collect(ProtocolSettingRecorder)
}
