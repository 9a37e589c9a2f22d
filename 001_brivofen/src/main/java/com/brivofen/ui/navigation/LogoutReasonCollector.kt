/*
 * Handles each emitted logout reason: the shared auth view model consumes it, the matching
 * injected message is picked, and that message is shown as a snackbar in a separately launched
 * coroutine.
 */
package com.brivofen.ui.navigation

import androidx.compose.material3.SnackbarHostState
import com.brivofen.data.auth.LogoutReason
import com.brivofen.ui.auth.SharedAuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LogoutReasonCollector(
    private val authViewModel: SharedAuthViewModel,
    private val scopedUnlinkedMessage: String,
    private val sessionRevokedMessage: String,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<LogoutReason> {
    override suspend fun emit(reason: LogoutReason) {
        authViewModel.consumeLogoutReason(reason = reason)
        val message =
            when (reason) {
                LogoutReason.SCOPED_REVOKED -> scopedUnlinkedMessage
                LogoutReason.SESSION_REVOKED -> sessionRevokedMessage
            }
        // showSnackbar suspends until dismissed, so launching keeps emit from blocking the next
        // reason.
        scope.launch {
            showSnackbarMessage(snackbarHostState, message)
        }
    }
}
