/*
 * Compose side effects and a page mapping for the shared navigation layer. The first effect shows
 * each connect failure in a snackbar whose action opens support. The second stages incoming
 * referral codes while it is active. The function at the end turns a push destination into a pager
 * index. Both effects restart only when their keys change.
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
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.data.push.PushDestination
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.connect_error_action_support
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ConnectFailureSnackbarEffect(
    mainViewModel: SharedMainViewModel,
    snackbarHostState: SnackbarHostState,
    dataReady: State<Boolean>,
    openSupport: (() -> Unit)?,
    dismissable: Boolean,
) {
    // rememberUpdatedState lets the running effect read the latest label and callback without
    // restarting it when they change.
    val helpLabel by rememberUpdatedState(stringResource(Res.string.connect_error_action_support))
    val currentOpenSupport by rememberUpdatedState(openSupport)
    LaunchedEffect(mainViewModel, snackbarHostState) {
        // The snackbar presentation currently on screen, if any.
        var shown: Job? = null
        mainViewModel.connectFailures.collect { failure ->
            // A new failure replaces the snackbar that is still up.
            shown?.cancel()
            if (!dataReady.value) return@collect
            // The snackbar runs in a child coroutine because showSnackbar suspends until the
            // snackbar closes, and this collector must keep receiving failures meanwhile.
            shown = launch {
                val outcome = snackbarHostState.showSnackbar(
                    message = AppErrorStrings.messageText(failure),
                    actionLabel = helpLabel.takeIf { currentOpenSupport != null },
                    withDismissAction = dismissable,
                    duration = if (dismissable) SnackbarDuration.Long else SnackbarDuration.Indefinite,
                )
                if (outcome == SnackbarResult.ActionPerformed) {
                    currentOpenSupport?.invoke()
                }
            }
        }
    }
}

@Composable
internal fun SignedOutReferralCodesEffect(
    graph: UiGraph,
    active: Boolean,
) {
    // Because active is a key, a change in it restarts the effect, and a false value ends
    // collection at once.
    LaunchedEffect(graph, active) {
        // Incoming referral codes are only consumed while the effect is active.
        if (!active) return@LaunchedEffect
        val referrals = graph.referralRepository
        referrals.incomingCodes.collect { code ->
            referrals.stageSignedOutReferralCode(code)
        }
    }
}

// Maps a push destination to its pager page.
internal fun destinationPage(destination: PushDestination, isScoped: Boolean): Int =
    when (destination) {
        PushDestination.HOME -> 0
        // For example, SUBSCRIPTION maps to page 3 when isScoped is true and to page 2 otherwise,
        // while the other non-home destinations always map to page 3.
        PushDestination.SUBSCRIPTION ->
            if (isScoped) 3 else 2
        PushDestination.ACCOUNT_SECURITY -> 3
        PushDestination.DEVICES -> 3
        PushDestination.REFERRALS -> 3
    }
