package com.brivofen.ui.navigation

import com.brivofen.ui.notices.InAppNotice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits whether each notice marks the end of the trial
class TrialEndedFlow(
    private val upstream: Flow<InAppNotice?>
) : Flow<Boolean> {
    /**
     * Cold flow: each collect runs upstream again, mapping notices through TrialEndedCollector.
     */
    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        upstream.collect(TrialEndedCollector(collector))
    }
}
