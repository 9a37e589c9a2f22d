/*
 * Maps each support event to a localized message and a duration, then shows it on whichever
 * snackbar host the State holds at that moment; a null message shows nothing.
 */
package com.brivofen.ui.support

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_cleared
import com.brivofen.ui.resources.support_outcome_failed
import com.brivofen.ui.resources.support_outcome_manual
import com.brivofen.ui.resources.support_outcome_saved
import com.brivofen.ui.resources.support_outcome_unavailable

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.compose.resources.getString

/**
 * Collects the screen's one-shot [SupportEvent]s and turns each into a snackbar on the current
 * host. Saved files get a long snackbar; outcomes that need no message show nothing.
 */
internal class SupportEventCollector(
    private val currentHost: State<SnackbarHostState>,
) : FlowCollector<SupportEvent> {
    /**
     * Because showSnackbar suspends until the snackbar is dismissed or times out, a flow
     * collecting into this handles the next event only after that.
     */
    override suspend fun emit(event: SupportEvent) {
        // The second value selects Long over Short; only the two saved outcomes, which carry a
        // location to read, set it true.
        val (message, durationLong) = when (event) {
            is SupportEvent.Shared -> when (val outcome = event.outcome) {
                is ShareOutcome.Saved -> getString(Res.string.support_outcome_saved, outcome.location) to true
                is ShareOutcome.SavedForManualAttach -> getString(Res.string.support_outcome_manual, outcome.location) to true
                ShareOutcome.Unavailable -> getString(Res.string.support_outcome_unavailable) to false
                is ShareOutcome.Failed -> getString(Res.string.support_outcome_failed) to false
                // Opened and Cancelled yield a null message, so the let below skips the snackbar.
                ShareOutcome.Opened, ShareOutcome.Cancelled -> null to false
            }
            SupportEvent.ReportFailed -> getString(Res.string.support_outcome_failed) to false
            SupportEvent.Cleared -> getString(Res.string.support_cleared) to false
        }
        message?.let {
            // Reading value here uses the host current at emit time, not at construction.
            currentHost.value.showSnackbar(
                message = it,
                withDismissAction = true,
                duration = if (durationLong) SnackbarDuration.Long else SnackbarDuration.Short,
            )
        }
    }
}
