/*
 * Immutable snapshot of everything the servers screen draws: the filtered list, the full
 * catalogue, country groups per tier and for the whitelist, loading and error flags, the ping
 * display mode, and whitelist quota data.
 */
package com.brivofen.ui.servers

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.PingDisplayMode
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * The defaults describe the state before any data arrives: empty lists, initial loading true, no
 * cached data, no error, TCP ping mode, and null whitelist quota and allowance.
 */
data class ServersUiState(
    val servers: List<VpnServer> = emptyList(),
    /** Flat list of every catalogue server, independent of the filter applied to [servers]. */
    val catalogueServers: List<VpnServer> = emptyList(),
    /** Pre-grouped free-tier servers for the collapsible list. */
    val freeGroups: List<CountryGroup> = emptyList(),
    /** Pre-grouped premium-tier servers for the collapsible list. */
    val premiumGroups: List<CountryGroup> = emptyList(),
    val whitelistGroups: List<CountryGroup> = emptyList(),
    val hasWhitelistServers: Boolean = false,
    /** True until the first catalogue materialises. */
    val isInitialLoading: Boolean = true,
    val isOffline: Boolean = false,
    /** True when at least one catalogue snapshot has come back. */
    val hasCachedData: Boolean = false,
    val fatalError: AppError? = null,
    val pingMode: PingDisplayMode = PingDisplayMode.TCP,
    val whitelistQuota: WhitelistQuota? = null,
    val whitelistFreeAllowanceBytes: Long? = null,
)
