/*
 * Helpers for the support flow: a multi-line technical summary, short labels for share outcomes,
 * and a composable that gets a SupportViewModel built from the current UI graph.
 */
package com.brivofen.ui.support

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph

/** Assembles a short technical summary: app version, environment, VPN state, last error code and attachment name. */
internal suspend fun technicalSummary(
    graph: UiGraph,
    lastError: SupportLastError?,
    report: SupportReportFile?,
): String = buildString {
    // Environment lookup failures are swallowed and leave env null, so the summary still builds
    // without the platform details.
    val env = runCatching { graph.supportPlatform.environment(false) }.getOrNull()
    append("AcmeApp ").append(graph.appConfig.versionName)
    if (env != null) {
        append(" · ").append(env.platform).append(" · ").append(env.osVersion).append(" · ").append(env.deviceModel)
    }
    appendLine()
    append("VPN: ").appendLine(stateLabel(graph.vpnController.state.value))
    // With no last error this line is omitted; a last error without an app error code prints
    // unknown.
    if (lastError != null) append("Last error: ").appendLine(lastError.appError?.code ?: "unknown")
    append("Attachment: ").append(report?.file?.fileName ?: "none")
}

/** Short label describing a share outcome. */
internal fun outcomeLabel(outcome: ShareOutcome): String = when (outcome) {
    ShareOutcome.Opened -> "opened"
    is ShareOutcome.Saved -> "saved"
    is ShareOutcome.SavedForManualAttach -> "saved-for-manual-attach"
    ShareOutcome.Cancelled -> "cancelled"
    ShareOutcome.Unavailable -> "unavailable"
    is ShareOutcome.Failed -> "failed: ${outcome.reason}"
}

@Composable
fun rememberSupportViewModel(): SupportViewModel {
    val graph = LocalUiGraph.current
    // The factory runs only when this owner has no SupportViewModel yet, so the graph captured at
    // that moment stays in use.
    return viewModel { SupportViewModel(graph) }
}
