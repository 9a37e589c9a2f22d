/*
 * Adapts a document collector to a working-set state flow by passing on only each state's
 * document, in upstream order.
 */
package com.brivofen.ui.servers

import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.data.workingset.WorkingSetState
import kotlinx.coroutines.flow.FlowCollector

internal class WatchForMovedNodesCollector(
    private val downstream: FlowCollector<WorkingSetDocument?>,
) : FlowCollector<WorkingSetState> {
    override suspend fun emit(value: WorkingSetState) {
        downstream.emit(value.document)
    }
}
