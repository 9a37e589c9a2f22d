/*
 * Picks tile servers: a selection wins; otherwise offered uses predictedFastest, then the first
 * usable visible server.
 */
@file:JvmName("ConnectionTileTargetsKt")

package com.brivofen.ui.servers

import com.brivofen.data.VpnServer

fun connectionTileTargets(
    visibleServers: List<VpnServer>,
    selectedServer: VpnServer?,
    predictedFastest: VpnServer?,
): ConnectionTileTargets {
    // Usable means unlocked, active and not whitelisted.
    val firstOfferable =
        visibleServers.firstOrNull { !it.locked && it.isActive && !it.isWhitelist }
    val offered = selectedServer ?: (predictedFastest ?: firstOfferable)
    // connected ignores predictedFastest and falls back to the first visible server.
    return ConnectionTileTargets(
        offered = offered,
        isFastest = selectedServer == null,
        connected = selectedServer ?: (firstOfferable ?: visibleServers.firstOrNull()),
    )
}
