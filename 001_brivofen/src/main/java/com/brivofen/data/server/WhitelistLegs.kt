/*
 * The whitelist-network legs: synthetic rows for servers that also serve a whitelist bypass or an
 * xdrive transport, and their place in a connect walk. A leg is metered by the whitelist quota
 * and open to accounts with the paid pools (xdrive also on servers serving free xdrive).
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer

private const val BYPASS_ROW_PREFIX = "wlb:"
private const val XDRIVE_ROW_PREFIX = "xd:"

/** One whitelist-bypass row per server in service that serves it. */
fun whitelistBypassRows(servers: List<VpnServer>, paidPoolsAllowed: Boolean): List<VpnServer> =
    servers.filter { it.servesWhitelistBypass && it.isActive && !it.isSyntheticRow }.map {
        it.copy(
            id = BYPASS_ROW_PREFIX + it.id, isSyntheticRow = true, isWhitelist = true,
            isWhitelistBypass = true, whitelistBypassNodeId = it.id, isWhitelistQuotaLeg = true,
            locked = !paidPoolsAllowed,
        )
    }

/**
 * One xdrive row per server in service that serves it. Without the paid pools only the rows of
 * servers serving free xdrive are open, and only while [freeXdriveOpen].
 */
fun xdriveRows(servers: List<VpnServer>, paidPoolsAllowed: Boolean, freeXdriveOpen: Boolean = true): List<VpnServer> =
    servers.filter { (it.servesXdrive || it.servesFreeXdrive) && it.isActive && !it.isSyntheticRow }.map {
        it.copy(
            id = XDRIVE_ROW_PREFIX + it.id, isSyntheticRow = true, isWhitelist = true,
            isXdrive = true, xdriveNodeId = it.id, isWhitelistQuotaLeg = true,
            locked = !paidPoolsAllowed && !(it.servesFreeXdrive && freeXdriveOpen),
        )
    }

/**
 * The walk around a picked whitelist leg: the pick, then the other kind of leg of the same node
 * when [catalogue] shows it serves one (none without a catalogue).
 */
fun whitelistLegOrder(picked: ConnectionCandidate, catalogue: List<VpnServer>?): List<ConnectionCandidate> {
    val nodeId = picked.server.xdriveNodeId ?: picked.server.whitelistBypassNodeId
    val node = catalogue?.firstOrNull { it.id == nodeId } ?: return listOf(picked)
    val sibling = if (picked.protocol.isXdrive()) {
        whitelistBypassRows(listOf(node), true).firstOrNull()?.let { ConnectionCandidate(it, ConcreteProtocol.XRAY_WHITELIST_BYPASS) }
    } else {
        xdriveRows(listOf(node), true).firstOrNull()?.let { ConnectionCandidate(it, ConcreteProtocol.XRAY_XDRIVE) }
    }
    return listOfNotNull(picked, sibling)
}

/** The whitelist-bypass leg that ends an automatic walk while the legs are open. */
fun whitelistBypassLastResort(catalogue: List<VpnServer>, legsOpen: Boolean): List<ConnectionCandidate> {
    if (!legsOpen) return emptyList()
    return whitelistBypassRows(catalogue, true).take(1).map { ConnectionCandidate(it, ConcreteProtocol.XRAY_WHITELIST_BYPASS) }
}

/** The xdrive leg of an automatic walk: one whose last real-delay probe got through ([verdicts]). */
fun xdriveLastResort(catalogue: List<VpnServer>, legsOpen: Boolean, verdicts: Map<String, Boolean>): List<ConnectionCandidate> {
    if (!legsOpen) return emptyList()
    return xdriveRows(catalogue, true).filter { verdicts[it.id] == true }.take(1)
        .map { ConnectionCandidate(it, ConcreteProtocol.XRAY_XDRIVE) }
}

/**
 * Whether the xdrive leg leads an automatic walk: no server was chosen, and every plain server
 * probed lately failed while the xdrive leg got through, which is how a whitelist-only network
 * looks.
 */
fun xdriveLeadsAutoWalk(
    xdrive: List<ConnectionCandidate>,
    catalogue: List<VpnServer>,
    verdicts: Map<String, Boolean>,
    preferred: VpnServer?,
    avoidServerIds: Collection<String>,
): Boolean {
    if (xdrive.isEmpty() || preferred != null) return false
    val probed = catalogue.filter { !it.isSyntheticRow && it.id !in avoidServerIds }.mapNotNull { verdicts[it.id] }
    return probed.isNotEmpty() && probed.none { it }
}
