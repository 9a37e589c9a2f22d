/*
 * Shows the message on the given snackbar host and suspends until the snackbar is dismissed.
 */
package com.brivofen.ui.navigation

import androidx.compose.material3.SnackbarHostState

@Suppress("FunctionNaming")
suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
