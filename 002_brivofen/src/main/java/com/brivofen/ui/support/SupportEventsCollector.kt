/*
 * Turns each collected SupportEvent into at most one snackbar. emit picks a localized message and
 * a lingering flag, then shows the message on whichever SnackbarHostState the State holds at that
 * moment. Outcomes mapped to a null message show nothing.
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

/** Shows what a support event came to as a snackbar on the current host. */
internal class SupportEventsCollector(
    private val currentHost: State<SnackbarHostState>,
) : FlowCollector<SupportEvent> {
    /**
     * Because showSnackbar suspends until the snackbar is dismissed or times out, a flow collected
     * with this collector is not handed its next event until then.
     */
    override suspend fun emit(event: SupportEvent) {
        // Only the two save outcomes, whose messages embed the saved location, linger; every other
        // message uses the short duration.
        val (message, lingering) = when (event) {
            SupportEvent.Cleared -> getString(Res.string.support_cleared) to false
            SupportEvent.ReportFailed -> getString(Res.string.support_outcome_failed) to false
            is SupportEvent.Shared -> when (val outcome = event.outcome) {
                is ShareOutcome.Saved -> getString(Res.string.support_outcome_saved, outcome.location) to true
                is ShareOutcome.SavedForManualAttach ->
                    getString(Res.string.support_outcome_manual, outcome.location) to true
                ShareOutcome.Unavailable ->
                    getString(Res.string.support_outcome_unavailable) to false
                is ShareOutcome.Failed -> getString(Res.string.support_outcome_failed) to false
                // Opening a chooser is the whole answer, and the user choosing nothing is not a
                // failure — neither gets a message.
                ShareOutcome.Opened, ShareOutcome.Cancelled -> null to false
            }
        }
        if (message != null) {
            // Reading value here takes the host that is current when the event arrives, not one
            // fixed at construction.
            currentHost.value.showSnackbar(
                message = message,
                withDismissAction = true,
                duration = if (lingering) SnackbarDuration.Long else SnackbarDuration.Short,
            )
        }
    }
}
