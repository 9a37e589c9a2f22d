/*
 * Bundles the offered server, a fastest-default flag, and the connected server.
 */
package com.brivofen.ui.servers

import com.brivofen.data.VpnServer

data class ConnectionTileTargets(
    val offered: VpnServer?,
    val isFastest: Boolean,
    val connected: VpnServer?,
)
