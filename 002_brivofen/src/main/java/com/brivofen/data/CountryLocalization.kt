/*
 * Builds user-facing server labels as "city, country" with the country localized, and in a
 * composable variant formats the city through a string resource for WebSocket or Xdrive servers.
 */
package com.brivofen.data

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import org.jetbrains.compose.resources.stringResource

val VpnServer.localizedCountry: String
    get() = CountryLocalization.localized(country)

val VpnServer.localizedDisplayName: String
    get() = "$city, $localizedCountry"

/**
 * Composable because stringResource reads resources from the current composition.
 */
@Composable
fun VpnServer.displayNameWithCarrier(): String {
    // isWebSocket is tested first, so a server flagged both ways gets the WebSocket label.
    val base =
        if (isWebSocket) {
            stringResource(Res.string.servers_websocket_city, city) + ", " + localizedCountry
        } else if (isXdrive) {
            stringResource(Res.string.servers_xdrive_city, city) + ", " + localizedCountry
        } else {
            localizedDisplayName
        }
    return base
}
