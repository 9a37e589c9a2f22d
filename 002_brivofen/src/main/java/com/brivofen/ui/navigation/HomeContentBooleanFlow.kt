package com.brivofen.ui.navigation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Boolean flow mapped from an upstream flow in [HomeContent]. */
internal class HomeContentBooleanFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    /**
     * Each collect call wraps the downstream collector and starts a separate collection of
     * upstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { collector.emit(it) }
    }
}
