package com.brivofen.ui.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow that keeps only the false values of the upstream flow.
class RestoreFocusOnLegalCloseFilterFlow(
    private val flow: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector in a new filter, so collections do not share
        // state.
        flow.collect(RestoreFocusOnLegalCloseFilterCollector(collector))
    }
}
