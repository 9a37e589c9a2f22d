package com.brivofen.ui.auth

import kotlinx.coroutines.flow.FlowCollector

// Forwards only false values to the downstream collector.
class RestoreFocusOnLegalCloseFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only false values pass through, in the order they arrive.
        if (!value) {
            collector.emit(value)
        }
    }
}
