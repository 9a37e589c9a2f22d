/*
 * Each collect call subscribes to the upstream state flow anew and wraps the caller's collector in
 * WatchForMovedNodesCollector.
 */
package com.brivofen.ui.servers

import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.data.workingset.WorkingSetState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream working-set state to its document.
 */
internal class WatchForMovedNodesFlow(
    private val upstream: Flow<WorkingSetState>,
) : Flow<WorkingSetDocument?> {
    override suspend fun collect(collector: FlowCollector<WorkingSetDocument?>) {
        // Returns only when the upstream flow finishes or throws.
        upstream.collect(
            WatchForMovedNodesCollector(collector),
        )
    }
}
