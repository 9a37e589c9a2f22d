/*
 * Wraps a Boolean flow and drops every false emission, so the downstream collector runs only on
 * true values.
 */
package com.brivofen.ui.support

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Forwards only `true` values from the upstream flow. */
private class RecordEnvironmentFilter(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Values that pass keep their upstream order.
        upstream.collect { value ->
            if (value) {
                collector.emit(value)
            }
        }
    }
}
