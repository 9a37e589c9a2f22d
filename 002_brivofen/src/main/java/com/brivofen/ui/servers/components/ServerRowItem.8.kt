/*
 * Lays out one server row in the free connections card: a flag, a weighted text column and a
 * trailing chevron, all placed inside the caller's Row. The subtitle line is picked from the
 * server's flags and city, and falls back to the country name whenever the city is blank.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_fastest_sub
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import org.jetbrains.compose.resources.stringResource

// Row content of the free connections card: flag, country name, subtitle and chevron.
@Composable
private fun RowScope.FreeConnectionsCardRowContent(
    server: VpnServer,
    countryName: String,
    isFastest: Boolean,
) {
    CircularFlag(server.flagEmoji, size = 36.dp)
    Spacer(modifier = Modifier.width(12.dp))
    // Weight 1f lets the column take all width left after the flag and spacer, which pushes the
    // chevron to the trailing edge.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Auto-size shrinks the name from 15sp down to 12sp in 1sp steps so it fits one line.
        Text(
            text = countryName,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = TextAutoSize.StepBased(minFontSize = 12.sp, maxFontSize = 15.sp, stepSize = 1.sp),
            maxLines = 1,
        )
        // The branches are checked in order, so isFastest wins over every transport flag, and a
        // server that is both WebSocket and Xdrive gets the WebSocket label.
        val cityLine =
            when {
                isFastest -> stringResource(Res.string.servers_fastest_sub)
                server.isWebSocket -> {
                    // A blank city, such as "" or "  ", is replaced by countryName before it is
                    // passed to the format string.
                    val city = server.city.ifBlank { countryName }
                    stringResource(Res.string.servers_websocket_city, city)
                }
                server.isXdrive -> {
                    val city = server.city.ifBlank { countryName }
                    stringResource(Res.string.servers_xdrive_city, city)
                }
                else -> server.city.ifBlank { countryName }
            }
        // The subtitle shrinks from 12sp to 10sp in 1sp steps to stay on one line.
        Text(
            text = cityLine,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 12.sp, stepSize = 1.sp),
            maxLines = 1,
        )
    }
    FreeCardNavigationChevron()
}
