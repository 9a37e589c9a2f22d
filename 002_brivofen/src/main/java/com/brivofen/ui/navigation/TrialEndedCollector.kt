/*
 * Adapts a Boolean collector to take notices, emitting true for a trial-ended notice and false for
 * any other notice or null.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.notices.InAppNotice

import kotlinx.coroutines.flow.FlowCollector

class TrialEndedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<InAppNotice?> {
    override suspend fun emit(
        value: InAppNotice?
    ) {
        downstream.emit(value is InAppNotice.TrialEnded)
    }
}
