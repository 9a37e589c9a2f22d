/*
 * Collects protocol preference values, storing each one's lowercased enum name on
 * DiagnosticEventRecorder and logging it as a config info entry.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.settings.ProtocolPreference
import kotlinx.coroutines.flow.FlowCollector

/** Records the chosen protocol preference. */
internal object ProtocolSettingRecorder : FlowCollector<ProtocolPreference> {
    override suspend fun emit(value: ProtocolPreference) {
        // This is assigned first because the log below reads this stored field, not the raw value.
        DiagnosticEventRecorder.protocolSetting = value.name.lowercase()
        DiagnosticLog.info(
            DiagnosticCategory.CONFIG,
            "Protocol setting",
            linkedMapOf("protocol" to DiagnosticEventRecorder.protocolSetting),
        )
    }
}
