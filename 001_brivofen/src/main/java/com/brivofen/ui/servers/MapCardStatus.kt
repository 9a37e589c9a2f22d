/*
 * Builds and draws the status pill in the map's bottom card. mapCardStatusInfo reduces the VPN
 * connection state, the selected server, the user's real location and the geolocation result to a
 * MapCardStatusInfo: a country code, an IP, a refresh flag and an entry ("via") country.
 * MapCardStatusBlock renders that model as an emblem, a country title, a status line and an
 * optional IP row. The block also takes the raw connection state, because mapCardStatusText and
 * mapCardStatusInk choose the wording and ink from the state itself, not from the model.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.data.geolocation.GeolocationState
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.LocalRendersFlagEmoji
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.mascot.ConnectionStatusEmblem
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.resources.servers_connecting
import com.brivofen.ui.resources.servers_connected_to
import com.brivofen.ui.resources.servers_ip_label
import com.brivofen.ui.resources.servers_not_protected
import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.util.countryCodeToFlag
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/** What the status pill in the map's bottom card describes, derived from VPN + location state. */
fun mapCardStatusInfo(
    connectionState: VpnConnectionState,
    selectedServer: VpnServer?,
    realUserLocation: com.brivofen.data.geolocation.GeolocationInfo?,
    geolocation: GeolocationState,
    isIpRefreshing: Boolean,
    connectingRoute: MultiHopTarget? = null,
): MapCardStatusInfo {
    // Only a Connected state exposes isMultiHop and exitCountry. Every other state leaves this
    // null, so targetCountryCode returns null and the fallback chain below picks the country.
    val connected = connectionState as? VpnConnectionState.Connected
    // While Connected the country is the one the tunnel exits through:
    // the multi-hop exit when there is one, else the selected server.
    val multiHopExit = connected?.takeIf { it.isMultiHop }?.exitCountry
    // The country comes from the first non-null source, in this order: the active target, the
    // connecting route's exit, the selected server, and then the real location. For example, when
    // disconnected with a "de" server selected and a real location of "fr", the result is "DE".
    // Codes are uppercased with Locale.ROOT so that locale-specific casing rules can't change the
    // letters. The IP is set only when geolocation is Loaded.
    return MapCardStatusInfo(
        countryCode =
            targetCountryCode(connected != null, multiHopExit, selectedServer)
                // While connecting, the route's exit country is already known.
                ?: connectingRoute?.exitCountry?.uppercase(java.util.Locale.ROOT)
                ?: selectedServer?.countryCode?.uppercase(java.util.Locale.ROOT)
                ?: realUserLocation?.countryCode?.uppercase(java.util.Locale.ROOT),
        ip = (geolocation as? GeolocationState.Loaded)?.info?.ip,
        isIpRefreshing = isIpRefreshing,
        viaCountryCode = connectingRoute?.entryCountry?.uppercase(java.util.Locale.ROOT),
    )
}

/**
 * The country the map/IP describe: the multi-hop exit while connected (that's where
 * the tunnel lands), else the selected server's country. `null` when not active.
 */
internal fun targetCountryCode(
    active: Boolean,
    multiHopExit: String?,
    selectedServer: VpnServer?,
): String? =
    when {
        // When the connection is not active the result is null, whatever the other arguments are.
        !active -> null
        // A multi-hop exit wins over the selected server. For example, a Connected multi-hop state
        // with exit "se" gives "SE" even if the selected server is in another country.
        multiHopExit != null -> multiHopExit.uppercase(java.util.Locale.ROOT)
        else -> selectedServer?.countryCode?.uppercase(java.util.Locale.ROOT)
    }

private val MapCardEmblemSize = 28.dp
/** Flag height in the country title. */
private val MapCardFlagHeight = 14.dp
/**
 * Alpha applied to the IP row's secondary text color while isIpRefreshing is true. Otherwise the
 * row is fully opaque.
 */
private const val IP_REFRESHING_ALPHA = 0.55f

/**
 * Status pill (emblem + title/status/IP) for the map bottom card, built from the
 * [MapCardStatusInfo] model.
 */
@Composable
fun MapCardStatusBlock(
    connectionState: VpnConnectionState,
    status: MapCardStatusInfo,
    modifier: Modifier = Modifier,
) {
    val statusInk = mapCardStatusInk(connectionState)
    val colors = vpnColors()
    val statusTextColor = colors.textPrimary
    // A null country code becomes an empty string here, while the title still receives the
    // nullable code.
    val countryCode = status.countryCode.orEmpty()
    val countryName = rememberLocalizedCountryOnly(countryCode)
    val statusText = mapCardStatusText(connectionState, status.viaCountryCode)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emblem is tinted with the same ink as the status line, so the icon and the text
        // change color together.
        ConnectionStatusEmblem(
            connectionState = connectionState,
            modifier = Modifier.size(MapCardEmblemSize),
            tint = statusInk,
            false,
        )
        Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.xxs)) {
            // The title row is omitted when the localized name is blank. The card then shows only
            // the status line and the IP.
            if (countryName.isNotBlank()) {
                MapCardCountryTitle(status.countryCode, countryName, statusTextColor)
            }
            Text(
                text = statusText,
                color = statusInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
            // The IP row appears only when the model carries an IP, which mapCardStatusInfo sets
            // only for a Loaded geolocation.
            status.ip?.let { ip ->
                Text(
                    text = stringResource(Res.string.servers_ip_label) + ": " + ip,
                    // Mute the row while the public IP is being refreshed, so a possibly
                    // stale value doesn't read as current.
                    color =
                        colors.textSecondary.copy(
                            alpha = if (status.isIpRefreshing) IP_REFRESHING_ALPHA else 1f,
                        ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Country title (flag + name) used by the map's bottom card. The flag is drawn as a
 * circular image unless [LocalRendersFlagEmoji] says emoji flags render, in which case
 * it is prefixed to the name as text.
 */
@Composable
private fun MapCardCountryTitle(
    countryCode: String?,
    countryName: String,
    color: androidx.compose.ui.graphics.Color,
) {
    // The flag is recomputed only when countryCode changes. A null code gives an empty flag, so
    // neither an image nor an emoji is shown.
    val flag = remember(countryCode) {
        countryCode?.let { countryCodeToFlag(it) }.orEmpty()
    }
    // The circular image is used only when there is a flag and the platform can't render emoji
    // flags itself.
    val flagAsImage = flag.isNotEmpty() && !LocalRendersFlagEmoji.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (flagAsImage) {
            CircularFlag(flag, height = MapCardFlagHeight)
        }
        val title = when {
            // The emoji is placed before the name only in the emoji-rendering case. An empty flag
            // leaves the name alone.
            flag.isNotEmpty() && !flagAsImage -> "$flag $countryName"
            else -> countryName
        }
        Text(
            text = title,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/**
 * The order of the branches matters: the Connecting-with-via case must come before the general
 * Connecting case, or it would never match. Disconnecting also shows the connecting text. A
 * multi-hop Connected state shows its bare serverName, and a single-hop one formats the name into
 * the connected-to string.
 */
@Composable
internal fun mapCardStatusText(
    connectionState: VpnConnectionState,
    viaCountryCode: String?,
): String =
    when {
        connectionState is VpnConnectionState.Connecting && viaCountryCode != null ->
            "${stringResource(Res.string.servers_connecting)} " +
                stringResource(
                    Res.string.multihop_via_short,
                    rememberLocalizedCountryOnly(viaCountryCode),
                )
        connectionState is VpnConnectionState.Connecting ||
            connectionState is VpnConnectionState.Disconnecting ->
            stringResource(Res.string.servers_connecting)
        connectionState is VpnConnectionState.Connected ->
            if (connectionState.isMultiHop) {
                connectionState.serverName
            } else {
                stringResource(Res.string.servers_connected_to, connectionState.serverName)
            }
        else -> stringResource(Res.string.servers_not_protected)
    }

/**
 * Connected uses the connected ink, Connecting and Disconnecting use the accent ink, and every
 * other state falls back to the error ink.
 */
@Composable
private fun mapCardStatusInk(connectionState: VpnConnectionState) = when (connectionState) {
    is VpnConnectionState.Connected -> vpnColors().statusConnectedInk
    is VpnConnectionState.Connecting,
    is VpnConnectionState.Disconnecting -> vpnColors().accentInk
    else -> vpnColors().statusErrorInk
}
