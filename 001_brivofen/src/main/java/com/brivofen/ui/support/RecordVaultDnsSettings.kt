package com.brivofen.ui.support

import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Logs every distinct Vault DNS on/off value as a CONFIG "Vault DNS" entry.
 */
suspend fun recordVaultDnsSettings(graph: UiGraph) {
    // Equal consecutive values are skipped; collection runs until cancelled or the flow ends.
    graph.vaultDnsPreferences.enabledFlow
        .distinctUntilChanged()
        .collect(VaultDnsCollector)
}
