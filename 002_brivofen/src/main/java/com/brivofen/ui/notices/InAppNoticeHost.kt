package com.brivofen.ui.notices

import com.brivofen.ui.di.UiGraph

private suspend fun closeByUser(
    graph: UiGraph,
    closed: InAppNotice,
) {
    // Other notice types record nothing when the user closes them.
    when (closed) {
        // Dismissing the ended card marks it closed in the store.
        is InAppNotice.TrialEnded -> graph.trialNoticeStore.markEndedClosed(closed.endsAtEpochSeconds)

        else -> Unit
    }
}
