package com.brivofen.data

import com.brivofen.data.server.ServerTier
import com.brivofen.util.countryCodeToFlag

/**
 * One row of the server list: a catalogue server, or a synthetic row the app adds for a
 * whitelist-network leg (xdrive, whitelist bypass, WebSocket). The latency fields are display
 * state, patched onto the row from the latest measurements.
 */
data class VpnServer(
    val id: String,
    /** English country name. */
    val country: String,
    val city: String,
    /** ISO 3166-1 alpha-2 code. */
    val countryCode: String,
    val lat: Double,
    val lon: Double,
    val tier: ServerTier,
    /** Load in percent. */
    val load: Int = 0,
    val isActive: Boolean = true,
    /** Not open to this account (a paid server for a free one). */
    val locked: Boolean = false,
    val isVisible: Boolean = true,
    /** Dial address; `null` or blank while the catalogue withholds it. */
    val host: String? = null,
    val ipAddress: String? = null,
    val address: String? = null,
    /** Reachable on whitelist-only networks; listed in the whitelist section. */
    val isWhitelist: Boolean = false,
    val servesMasque: Boolean = false,
    val servesWhitelistBypass: Boolean = false,
    val servesXdrive: Boolean = false,
    val servesFreeXdrive: Boolean = false,
    /** Added by the app rather than listed by the catalogue. */
    val isSyntheticRow: Boolean = false,
    val isXdrive: Boolean = false,
    val isWhitelistBypass: Boolean = false,
    val isWebSocket: Boolean = false,
    val xdriveNodeId: String? = null,
    val whitelistBypassNodeId: String? = null,
    val webSocketNodeId: String? = null,
    /** A leg metered by the whitelist traffic quota. */
    val isWhitelistQuotaLeg: Boolean = false,
    /** The whitelist quota of this leg is used up. */
    val quotaExhausted: Boolean = false,
    val latencyMs: Int? = null,
    val isLatencyEstimated: Boolean = false,
    val isLatencyPending: Boolean = false,
    /** The measurement ended without a figure. */
    val latencyUnresolved: Boolean = false,
) {
    val displayName: String
        get() = "$city, $country"

    val flagEmoji: String
        get() = countryCodeToFlag(countryCode)

    /** Shown as an explicit "unavailable" state rather than as no figure yet. */
    val isLatencyUnavailable: Boolean
        get() = latencyUnresolved
}
