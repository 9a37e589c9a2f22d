/*
 * Exposes the document of every WorkingSetState the source flow emits, in the same order, as a
 * flow of nullable documents.
 */
package com.brivofen.ui.servers

import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.data.workingset.WorkingSetState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkingSetDocumentFlow(
    private val source: Flow<WorkingSetState>,
) : Flow<WorkingSetDocument?> {
    override suspend fun collect(
        collector: FlowCollector<WorkingSetDocument?>,
    ) {
        // Each collect call collects the source afresh, and null documents are passed on rather
        // than filtered out.
        source.collect { ws ->
            collector.emit(ws.document)
        }
    }
}
