/*
 * Renders two stateless status views for adding a device with an install code: a confirmation card
 * and a waiting indicator. DeviceAddedContent puts a tick icon and a heading in a row, then an
 * optional device name, an explanatory message and a full-width button that hands control back
 * through onDone. CheckingConnectionContent shows only a centered spinner above a caption. Neither
 * holds state, so the caller decides which one is on screen.
 */
package com.brivofen.ui.install

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.install_codes_checking_connection
import com.brivofen.ui.resources.install_codes_device_added
import com.brivofen.ui.resources.install_codes_device_added_message
import com.brivofen.ui.resources.install_codes_done
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the success card. deviceName may be empty, and onDone runs on each click of the button.
 */
@Composable
fun DeviceAddedContent(
    deviceName: String,
    onDone: () -> Unit
) {
    VpnCard(color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
        ) {
            // contentDescription is null, so screen readers skip the icon and rely on the heading
            // next to it for the meaning.
            Icon(
                imageVector = HugeIcons.Tick01,
                contentDescription = null,
                tint = vpnColors().statusConnectedInk,
                modifier = Modifier.size(VpnIconSize.xxl)
            )
            // weight(1f) gives the heading the row width left after the icon, so a long
            // translation wraps instead of pushing the icon off the row.
            Text(
                text = stringResource(Res.string.install_codes_device_added),
                style = MaterialTheme.typography.titleLarge,
                color = vpnColors().textPrimary,
                modifier = Modifier.weight(1f)
            )
        }

        // isNotBlank also skips whitespace-only names: for example, "  " yields neither the name
        // line nor its lg spacer.
        if (deviceName.isNotBlank()) {
            Spacer(Modifier.height(VpnSpacing.lg))
            Text(
                text = deviceName,
                style = MaterialTheme.typography.titleMedium,
                color = vpnColors().textPrimary
            )
        }

        Spacer(Modifier.height(VpnSpacing.md))
        Text(
            text = stringResource(Res.string.install_codes_device_added_message),
            style = MaterialTheme.typography.bodyMedium,
            color = vpnColors().textSecondary
        )

        Spacer(Modifier.height(VpnSpacing.xxl))
        VpnButton(
            text = stringResource(Res.string.install_codes_done),
            onClick = onDone,
            fullWidth = true
        )
    }
}

@Composable
fun CheckingConnectionContent() {
    // fillMaxWidth together with CenterHorizontally centers the spinner and caption across the
    // available width, with xxxl padding above and below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = VpnSpacing.xxxl),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is passed, so the indicator is indeterminate and keeps spinning until
        // this content leaves composition.
        CircularProgressIndicator(
            modifier = Modifier.size(VpnIconSize.lg)
        )
        Text(
            text = stringResource(Res.string.install_codes_checking_connection),
            style = MaterialTheme.typography.bodyMedium,
            color = vpnColors().textSecondary
        )
    }
}
