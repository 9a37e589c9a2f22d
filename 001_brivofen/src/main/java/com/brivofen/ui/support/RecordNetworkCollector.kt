/*
 * Turns network-availability emissions into NETWORK-category log entries: info when the network is
 * available, warning when it is lost. Each entry is tagged with the current network type.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.di.UiGraph

import kotlinx.coroutines.flow.FlowCollector

/** Logs network availability changes while diagnostics are enabled; the type is "?" when unknown. */
private class RecordNetworkCollector(private val graph: UiGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val available = value
        // Checking the enabled flag first skips querying the environment when nothing would be
        // logged.
        if (!DiagnosticLog.enabled.value) {
            return
        }
        // Any failure while reading the type logs "?". For example, if environment() throws while
        // value is false, the entry is "Network lost" with network "?".
        val network = runCatching { graph.supportPlatform.environment().networkType }.getOrDefault("?")
        if (available) {
            DiagnosticLog.info(DiagnosticCategory.NETWORK, "Network available", linkedMapOf("network" to network))
        } else {
            DiagnosticLog.warning(DiagnosticCategory.NETWORK, "Network lost", linkedMapOf("network" to network))
        }
    }
}
