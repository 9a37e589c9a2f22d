/*
 * Collects selected servers and logs each as a server-category info entry, with fields built by
 * serverFields.
 */
package com.brivofen.ui.support

import com.brivofen.data.VpnServer
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.flow.FlowCollector

/** Records the chosen server. */
internal object ServerSelectionRecorder : FlowCollector<VpnServer> {
    override suspend fun emit(value: VpnServer) {
        DiagnosticLog.info(DiagnosticCategory.SERVER, "Server selected", serverFields(value))
    }
}
