package com.brivofen.ui.notices

import com.brivofen.ui.di.UiGraph

/** Records that the user closed the card for this ended trial, so it doesn't come back. */
internal suspend fun dismissTrialEndedNotice(graph: UiGraph, closed: InAppNotice.TrialEnded) {
    graph.trialNoticeStore.markEndedClosed(closed.endsAtEpochSeconds)
}
