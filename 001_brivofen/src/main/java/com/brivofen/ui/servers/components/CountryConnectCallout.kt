/*
 * Shows a small rounded card for one server with a close icon, its flag, a city-and-country label
 * and a connect button. CountryConnectCallout sets the card's width cap, shape and color, then
 * passes the server and both callbacks to a private content builder. Taps are not handled here:
 * the close icon calls onClose and the button calls onConnect, so the caller decides what each
 * does.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.cancel01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.cd_close
import com.brivofen.ui.resources.servers_connect_btn
import org.jetbrains.compose.resources.stringResource

@Composable
fun CountryConnectCallout(
    server: VpnServer,
    onConnect: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card's width follows its content up to 196 dp. A longer label wraps to two lines and
    // then ends in an ellipsis instead of widening the card.
    Surface(
        modifier = modifier.widthIn(max = 196.dp),
        shape = VpnRadius.unifiedShape,
        color = vpnColors().surfaceVariant,
    ) {
        CalloutCardContent(server, onConnect, onClose)
    }
}

@Composable
private fun CalloutCardContent(
    server: VpnServer,
    onConnect: () -> Unit,
    onClose: () -> Unit,
) {
    // Read once, so the icon tint and the label color come from the same palette.
    val colors = vpnColors()
    // Children are centered and spaced xs apart. fillMaxWidth gives the close icon a right edge to
    // align to and gives the button a width to stretch across.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VpnSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // align(Alignment.End) overrides the column's centering for this child only, which puts
        // the 26 dp touch target in the top-right corner.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.End)
                .size(26.dp),
        ) {
            Icon(
                imageVector = HugeIcons.cancel01,
                contentDescription = stringResource(Res.string.cd_close),
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary,
            )
        }
        // Draws the flag at 28 by 28 dp, clipped to a circle.
        CircularFlag(server.flagEmoji, Modifier, 28.dp, 28.dp, shape = CircleShape)
        // Label reads "city, country", with the country name passed through
        // rememberLocalizedCountryOnly.
        Text(
            text = "${server.city}, ${rememberLocalizedCountryOnly(server.country)}",
            color = colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // fullWidth together with the column's fillMaxWidth makes the button span the card's inner
        // width.
        VpnButton(
            text = stringResource(Res.string.servers_connect_btn),
            style = VpnButtonStyle.Primary,
            size = VpnButtonSize.Sm,
            fullWidth = true,
            onClick = onConnect,
        )
    }
}
