package com.brivofen.ui.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.UiGraph

/**
 * Mounts [NotificationPermissionDialog], driven by a
 * [NotificationPermissionPromptViewModel] built from [graph].
 *
 * The dialog is visible only when [canShow] is true and the view model's
 * state is visible. Nothing is rendered when [graph] provides no
 * notification permission gate.
 */
@Composable
fun NotificationPermissionPromptHost(
    graph: UiGraph,
    canShow: Boolean,
) {
    val gate = graph.notificationPermission ?: return // no permission gate: nothing to prompt for

    // The initializer runs only when the owner's store has no instance of this view model yet. A
    // later change to gate or graph reuses the existing instance instead of rebuilding it.
    val viewModel: NotificationPermissionPromptViewModel = viewModel(
        initializer = remember<CreationExtras.() -> NotificationPermissionPromptViewModel>(gate, graph) {
            {
                NotificationPermissionPromptViewModel(
                    gate = gate,
                    store = graph.notificationPromptStore,
                    registrar = graph.push?.registrar,
                    appScope = graph.appScope,
                )
            }
        },
    )

    val state by viewModel.state.collectAsStateWithLifecycle()
    // Hiding through canShow leaves the view model's state as it is, so the dialog shows again
    // once canShow turns true.
    val visible = canShow && state.visible

    NotificationPermissionDialog(
        visible = visible,
        requesting = state.requesting,
        hasError = state.hasError,
        onEnable = viewModel::enable,
        onLater = viewModel::dismiss,
    )
}
