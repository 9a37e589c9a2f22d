/*
 * Shows each emitted AppError as a long snackbar, launched in the given scope once dataReady turns
 * true. The shared Job holder keeps only the newest pending error: each emission cancels the
 * previous job before storing its own. A non-null support callback becomes the snackbar action,
 * labelled with helpLabel.
 */
package com.brivofen.ui.navigation

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

private class SnackbarErrorCollector(
    private val shown: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val dismissable: Boolean,
    private val dataReady: State<Boolean>,
    private val currentOpenSupport: State<(() -> Unit)?>,
    private val helpLabel: State<String>,
) : FlowCollector<AppError> {
    override suspend fun emit(error: AppError) {
        // showSnackbar suspends while visible, so cancelling here also removes a snackbar already
        // on screen.
        shown.element?.cancel()
        // Don't surface until the data is ready; cancelling a prior pending
        // error keeps the newest.
        shown.element = scope.launch {
            // Returns at once if dataReady is already true.
            snapshotFlow { dataReady.value }.first { it }
            // Read after the wait, so the action reflects state at display time.
            val action = currentOpenSupport.value
            val result = snackbarHostState.showSnackbar(
                message = AppErrorStrings.messageText(error),
                actionLabel = if (action ==
                    null
                ) {
                    null
                } else {
                    helpLabel.value
                },
                withDismissAction = dismissable,
                duration = SnackbarDuration.Long,
            )
            // Timeout or dismissal leaves the callback unrun.
            if (result == SnackbarResult.ActionPerformed) {
                action?.invoke()
            }
        }
    }
}
