package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.platform.VpnController
import kotlinx.coroutines.flow.filter

/**
 * Logs a warning each time the controller reports that the tunnel was built without the bundled
 * routing rule-sets. Only `true` values produce a log.
 */
internal class RulesetsDegradedWatcher(private val controller: VpnController) {
    suspend fun run() {
        controller.rulesetsDegraded
            .filter { it }
            .collect {
                DiagnosticLog.warning(
                    DiagnosticCategory.CONFIG,
                    "Tunnel built without the bundled routing rule-sets",
                )
            }
    }
}
