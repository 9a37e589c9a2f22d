/*
 * Acts as a stateless flow collector that writes every received split-tunneling map, unchanged, to
 * the diagnostic log as a CONFIG "Split tunneling" entry.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.flow.FlowCollector

internal object SplitTunnelingCollector : FlowCollector<LinkedHashMap<String, String>> {
    override suspend fun emit(value: LinkedHashMap<String, String>) {
        DiagnosticLog.info(DiagnosticCategory.CONFIG, "Split tunneling", value)
    }
}
