/*
 * Logs one APP-category "Environment" snapshot each time a value arrives. The snapshot reads the
 * version, support environment, VPN state and tier from the shared UiGraph at that moment.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.di.UiGraph

import kotlinx.coroutines.flow.FlowCollector

/** Logs the app version, support environment, VPN state and tier; environment is skipped if it fails to load. */
private class RecordEnvironmentCollector(private val graph: UiGraph) : FlowCollector<Boolean> {
    /**
     * The emitted Boolean is never read; each emission only triggers a fresh snapshot.
     */
    override suspend fun emit(value: Boolean) {
        // runCatching turns any exception from environment() into null, so the entry is still
        // written without those fields.
        val env = runCatching { graph.supportPlatform.environment() }.getOrNull()
        DiagnosticLog.info(
            DiagnosticCategory.APP,
            "Environment",
            buildMap {
                put("app", graph.appConfig.versionName)
                if (env != null) {
                    putAll(environmentFields(env))
                }
                // VPN state and tier are read through .value, so they reflect the state at
                // emission time.
                put("vpn", stateLabel(graph.vpnController.state.value))
                put("tier", tierLabel(graph.subscriptionSource.tier.value))
            },
        )
    }
}
