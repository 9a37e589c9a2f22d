/*
 * Compose side effects bridge view model and repository flows to the UI, and push destinations are
 * mapped to page indices. Failure snackbars are replaced by each new failure and cleared by Clear
 * actions, and referral codes are stored only while the effect is active.
 */
package com.brivofen.ui.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.brivofen.data.push.PushDestination
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.connect_error_action_support
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ConnectFailureSnackbarEffect(
    mainViewModel: SharedMainViewModel,
    snackbarHostState: SnackbarHostState,
    dataReady: State<Boolean>,
    openSupport: () -> Unit,
    dismissable: Boolean,
) {
    // Updated state lets the effect read the latest label and callback without restarting, as it
    // is keyed only on the view model and host state.
    val helpLabel by rememberUpdatedState(stringResource(Res.string.connect_error_action_support))
    val currentOpenSupport by rememberUpdatedState(openSupport)
    LaunchedEffect(mainViewModel, snackbarHostState) {
        // The snackbar currently on screen, shared with the clearing collector below.
        var shown: Job? = null
        // Runs as a separate child coroutine, since the failure collect below suspends for the
        // effect's lifetime.
        launch {
            mainViewModel.connectFailureActions.collect { result ->
                if (result is ConnectFailureAction.Result.Clear) {
                    shown?.cancel()
                    shown = null
                }
            }
        }
        mainViewModel.connectFailures.collect { failure ->
            val message = connectFailureMessage(failure)
            // Cancelling the old job dismisses its snackbar, so only the newest failure shows.
            shown?.cancel()
            shown = launch {
                // The help action appears only if dataReady is true at show time.
                val result = snackbarHostState.showSnackbar(
                    message = message.text,
                    actionLabel = helpLabel.takeIf { dataReady.value },
                    withDismissAction = dismissable,
                    duration = SHARED_SNACKBAR_AUTO_DISMISS_DURATION,
                )
                if (result == SnackbarResult.ActionPerformed) currentOpenSupport()
            }
        }
    }
}

@Composable
private fun SignedOutReferralCodesEffect(graph: UiGraph, active: Boolean) {
    LaunchedEffect(graph, active) {
        // When active turns false the effect restarts and collects nothing; null codes are
        // skipped.
        if (active) {
            val repository = graph.referralRepository
            repository.incomingCodes.collect { code ->
                code?.let { repository.rememberPendingCode(it) }
            }
        }
    }
}

private fun destinationPage(destination: PushDestination, isScoped: Boolean): Int = when (destination) {
    PushDestination.HOME -> 0
    // SUBSCRIPTION is page 3 when scoped, else 2.
    PushDestination.SUBSCRIPTION -> if (isScoped) 3 else 2
    PushDestination.ACCOUNT_SECURITY -> 3
    PushDestination.DEVICES -> 3
    PushDestination.REFERRALS -> 3
}
