/*
 * Compose side effects for navigation. One shows a snackbar for each connection failure reported
 * by the main view model and removes it when a connection succeeds. Another passes incoming
 * referral codes to the repository while active. A helper maps push destinations to page indices.
 * Both effects run in LaunchedEffect scopes that restart when their keys change.
 */
package com.brivofen.ui.navigation

import androidx.compose.material3.SnackbarDuration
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
    // rememberUpdatedState lets the long-running effect read the latest label and callback without
    // restarting when they change.
    val helpLabel by rememberUpdatedState(
        stringResource(Res.string.connect_error_action_support),
    )
    val currentOpenSupport by rememberUpdatedState(openSupport)

    LaunchedEffect(mainViewModel, snackbarHostState) {
        // The snackbar job currently on screen, if any.
        var shown: Job? = null
        // A child coroutine collects successes alongside the failure collection below, so a
        // success cancels whichever snackbar is showing.
        launch {
            mainViewModel.connectSuccesses.collect {
                shown?.cancel()
            }
        }
        mainViewModel.connectFailures.collect { failure ->
            if (!dismissable && !dataReady.value) {
                // Failures that arrive while the snackbar is not dismissable and data is not ready
                // are dropped, not queued.
                return@collect
            }
            val text = vpnErrorMessage(failure.error)
            // Cancelling the previous job keeps only one failure snackbar on screen, and the
            // newest failure replaces it.
            shown?.cancel()
            shown =
                launch {
                    val result =
                        snackbarHostState.showSnackbar(
                            message = text,
                            actionLabel = helpLabel,
                            withDismissAction = dismissable,
                            duration = SnackbarDuration.Long,
                        )
                    if (result == SnackbarResult.ActionPerformed) {
                        currentOpenSupport()
                    }
                }
        }
    }
}

@Composable
private fun SignedOutReferralCodesEffect(
    graph: UiGraph,
    active: Boolean,
) {
    LaunchedEffect(graph, active) {
        // When inactive, the effect ends at once. Because active is a key, flipping it restarts
        // the effect.
        if (!active) return@LaunchedEffect
        val referrals = graph.referralRepository
        referrals.incomingCodes.collect { code ->
            referrals.noteIncomingCode(code)
        }
    }
}

private fun destinationPage(
    destination: PushDestination,
    isScoped: Boolean,
): Int =
    when (destination) {
        PushDestination.HOME -> 0
        // Example: with isScoped false, SUBSCRIPTION maps to page 2; with isScoped true, it maps
        // to page 3.
        PushDestination.SUBSCRIPTION -> if (isScoped) 3 else 2
        PushDestination.ACCOUNT_SECURITY -> 3
        PushDestination.DEVICES -> 3
        PushDestination.REFERRALS -> 3
    }
