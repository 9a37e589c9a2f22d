/*
 * Shows a right-aligned legend row for the server list that is currently visible, based on the
 * view model's UI state. It offers a ping legend, plus a load legend when load data exists.
 * Tapping a legend sets a saveable flag, and that flag opens the matching info dialog.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.server.getDisplayLoadPercent
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_load_legend
import com.brivofen.ui.resources.servers_ping_legend
import com.brivofen.ui.servers.components.PingInfoDialog
import com.brivofen.ui.servers.components.PingLegend
import com.brivofen.ui.servers.components.ServerLoadInfoDialog
import com.brivofen.ui.servers.components.ServerLoadLegend
import org.jetbrains.compose.resources.stringResource

// Legend row of the servers list: shows the ping and load legends for the
// selected filter and opens their info dialogs.
@Composable
internal fun ServersLegendRow(
    serversViewModel: ServersViewModel,
    selectedFilter: ServersFilter,
) {
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()
    // With the WHITELIST filter, the servers of every whitelist group are merged into one list, so
    // two groups of 3 and 2 servers give 5. Any other filter uses the plain server list.
    val visibleLegendServers = when (selectedFilter) {
        ServersFilter.WHITELIST -> uiState.whitelistGroups.flatMap { it.servers }
        else -> uiState.servers
    }
    // With no servers, nothing is drawn, neither the row nor any dialog.
    if (visibleLegendServers.isEmpty()) return
    // The result is recomputed only when the list changes. One server with a non-null display load
    // percent is enough to show the load legend.
    val hasLoadData = remember(visibleLegendServers) {
        visibleLegendServers.any { getDisplayLoadPercent(it) != null }
    }
    // rememberSaveable keeps an open dialog open across activity recreation.
    var showPingInfo by rememberSaveable { mutableStateOf(false) }
    var showLoadInfo by rememberSaveable { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnScreenPadding.horizontal, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xs, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight with fill = false lets the legends shrink to share a narrow row without
        // stretching to fill it.
        PingLegend(
            label = stringResource(Res.string.servers_ping_legend),
            onClick = { showPingInfo = true },
            modifier = Modifier.weight(1f, fill = false)
        )
        if (hasLoadData) {
            ServerLoadLegend(
                label = stringResource(Res.string.servers_load_legend),
                onClick = { showLoadInfo = true },
                modifier = Modifier.weight(1f, fill = false)
            )
        }
    }
    // Each dialog closes by clearing its own flag in onDismiss.
    if (showPingInfo) {
        PingInfoDialog(
            mode = uiState.pingMode,
            onDismiss = { showPingInfo = false }
        )
    }
    if (showLoadInfo) {
        ServerLoadInfoDialog(onDismiss = { showLoadInfo = false })
    }
}
