package com.brivofen.ui.servers

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.PingDisplayMode
import com.brivofen.data.server.CountryGroup

/**
 * Immutable UI state for the server list screen.
 */
data class ServersUiState(
    val servers: List<VpnServer> = emptyList(),
    val catalogueServers: List<VpnServer> = emptyList(),
    val freeGroups: List<CountryGroup> = emptyList(),
    val premiumGroups: List<CountryGroup> = emptyList(),
    val whitelistGroups: List<CountryGroup> = emptyList(),
    val hasWhitelistServers: Boolean = false,
    val isInitialLoading: Boolean = true,
    val isOffline: Boolean = false,
    val hasCachedData: Boolean = false,
    val fatalError: AppError? = null,
    val pingMode: PingDisplayMode = PingDisplayMode.TCP
)
