/*
 * Logs each received Boolean as a CONFIG "Vault DNS" diagnostic entry whose single "on" field
 * holds "true" or "false", keeping no state between calls.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.flow.FlowCollector

internal object VaultDnsCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        DiagnosticLog.info(
            DiagnosticCategory.CONFIG,
            "Vault DNS",
            linkedMapOf("on" to value.toString())
        )
    }
}
