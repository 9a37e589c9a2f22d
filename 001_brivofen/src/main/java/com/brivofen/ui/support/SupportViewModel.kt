/*
 * Turns support-screen data into plain text and supplies the screen's view model. technicalSummary
 * reads the app config, platform environment and VPN state from the graph into a short multi-line
 * summary. outcomeLabel names a sharing result. rememberSupportViewModel builds the view model
 * from the composition's UiGraph and store owner.
 */
package com.brivofen.ui.support

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph

/** Builds the plain-text technical summary; environment details are left out if they can't be read. */
internal suspend fun technicalSummary(
    graph: UiGraph,
    lastError: SupportLastError?,
    report: SupportReportFile?,
): String {
    // Any failure reading the environment yields null, so the first line then shows only the name
    // and version.
    val environment =
        try {
            graph.supportPlatform.environment()
        } catch (_: Throwable) {
            null
        }
    return buildString {
        append("VaultVPN ").append(graph.appConfig.versionName)
        if (environment != null) {
            append(" · ").append(environment.platform)
            append(" · ").append(environment.osVersion)
            append(" · ").append(environment.deviceModel)
        }
        append('\n')
        append("VPN: ").append(stateLabel(graph.vpnController.state.value)).append('\n')
        if (lastError != null) {
            // Prints "unknown" when an error is recorded but carries no app error code.
            append("Last error: ").append(lastError.appError?.code ?: "unknown").append('\n')
        }
        append("Attachment: ").append(report?.file?.fileName ?: "none")
    }
}

/**
 * Only failures carry detail, which is appended after the label.
 */
internal fun outcomeLabel(outcome: ShareOutcome): String =
    when (outcome) {
        ShareOutcome.Opened -> "opened"
        is ShareOutcome.Saved -> "saved"
        is ShareOutcome.SavedForManualAttach -> "saved-for-manual-attach"
        ShareOutcome.Cancelled -> "cancelled"
        ShareOutcome.Unavailable -> "unavailable"
        is ShareOutcome.Failed -> "failed: ${outcome.reason}"
    }

/** Remembers a [SupportViewModel] wired to this composition's [UiGraph]. */
@Composable
fun rememberSupportViewModel(): SupportViewModel {
    val graph = LocalUiGraph.current
    // Throws IllegalStateException when no owner is provided.
    val owner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    val factory = viewModelFactory { initializer { SupportViewModel(graph) } }
    // Returns the owner's existing instance if it already holds one, so the factory and graph are
    // used only on first creation.
    return viewModel(viewModelStoreOwner = owner, factory = factory)
}
