/*
 * Builds the xDrive caption for a server row, choosing between a plain city string and one that
 * adds the free allowance size. freeXdriveAllowanceBytes reads the subscription tier, its
 * confirmation and the whitelist quota from the UI graph. It returns null when paid pools are
 * allowed, which also selects the plain caption.
 */
package com.brivofen.ui.servers.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import com.brivofen.data.VpnServer
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_xdrive_city
import com.brivofen.ui.resources.servers_xdrive_free_city
import com.brivofen.ui.whitelist.siSize
import com.brivofen.ui.whitelist.siSizeText

/**
 * xDrive row caption for a server city. An unlocked server that serves free xDrive shows the city
 * together with the free allowance size when paid pools aren't allowed; otherwise only the city is shown.
 */
@Composable
fun xdriveCityLabel(server: VpnServer, city: String): String {
    val freeBytes = if (server.servesFreeXdrive && !server.locked) freeXdriveAllowanceBytes() else null
    return if (freeBytes != null) {
        // The byte count is formatted through siSize and siSizeText and passed as the second
        // format argument after the city.
        stringResource(Res.string.servers_xdrive_free_city, city, siSizeText(siSize(freeBytes)))
    } else {
        stringResource(Res.string.servers_xdrive_city, city)
    }
}

/**
 * The free allowance in bytes: null when paid pools are allowed, otherwise the whitelist quota's
 * free allowance limit, falling back to 100 MB.
 */
@Composable
private fun freeXdriveAllowanceBytes(): Long? {
    val graph = LocalUiGraph.current
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    val confirmed by graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle()
    val quota by graph.whitelistQuota.state.collectAsStateWithLifecycle()
    // This check runs only after all three flows are collected, so every call subscribes to all of
    // them whatever the result.
    if (paidPoolsAllowed(tier, confirmed)) return null
    // A null quota and a quota with no free allowance both fall back to 100_000_000 bytes.
    return quota?.freeAllowance?.limitBytes ?: 100_000_000L
}
