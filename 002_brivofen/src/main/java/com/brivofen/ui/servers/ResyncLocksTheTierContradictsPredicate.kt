package com.brivofen.ui.servers

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ServerTier
import com.brivofen.data.subscription.Tier

/**
 * True when locks appear stale (all premium rows locked while confirmed Premium).
 */
internal fun resyncLocksTierContradictsPredicate(
    tier: Tier,
    confirmed: Boolean,
    servers: List<VpnServer>,
): Boolean {
    // Synthetic rows are excluded, and the emptiness check stops all() returning true when no real
    // premium rows exist.
    val realServers = servers.filter { it.tier == ServerTier.PREMIUM && !it.isSyntheticRow }
    return tier is Tier.Premium &&
        confirmed &&
        realServers.isNotEmpty() &&
        realServers.all { it.locked }
}
