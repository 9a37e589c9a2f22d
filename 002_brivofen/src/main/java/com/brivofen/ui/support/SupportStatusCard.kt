/*
 * Builds the support status card purely from its parameters and holds no state of its own, so it
 * redraws whenever the caller passes a new connection state or error. The title is chosen from the
 * connection state, the error line appears only when an error is given, and the button hands its
 * tap straight to the caller.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_status_connected
import com.brivofen.ui.resources.servers_status_disconnected
import com.brivofen.ui.resources.support_email
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * The top of the support screen: whether the tunnel is up, the last error's message if there is
 * one, and a contact button.
 */
@Composable
fun SupportStatusCard(
    connectionState: VpnConnectionState,
    lastError: SupportLastError?,
    onEmail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    VpnCard(modifier = modifier) {
        // Every state except Connected, including Connecting and Error, shows the disconnected
        // title.
        Text(
            text = stringResource(
                if (connectionState is VpnConnectionState.Connected) {
                    Res.string.servers_status_connected
                } else {
                    Res.string.servers_status_disconnected
                },
            ),
            style = MaterialTheme.typography.titleSmall,
        )
        // A null error draws nothing, so the card shrinks instead of leaving a blank row.
        if (lastError != null) {
            Text(
                text = lastError.message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Keeps a fixed gap between the button and the title or error text above it.
        Spacer(Modifier.height(VpnSpacing.sm))
        // The card only invokes onEmail on a tap and opens nothing itself.
        VpnButton(
            text = stringResource(Res.string.support_email),
            onClick = onEmail,
            style = VpnButtonStyle.Secondary,
        )
    }
}
