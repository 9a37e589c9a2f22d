/*
 * Turns a stream of in-app notices into a true/false trial-ended signal, collecting the source
 * again for each collector.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.notices.InAppNotice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true for each [InAppNotice.TrialEnded] notice and false for any other notice.
 */
internal class TrialEndedFlow(
    private val events: Flow<InAppNotice?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null notice also emits false, so each source item yields exactly one value.
        events.collect { notice -> collector.emit(notice is InAppNotice.TrialEnded) }
    }
}
