/*
 * Two composables draw centered status panels for the TV login flow. StatusPanel stacks a spinner
 * above a line of secondary-colored text. DeniedPanel shows a primary-colored denied title, then
 * embeds StatusPanel with the denied subtitle, so that screen also shows a spinner.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_denied_subtitle
import com.brivofen.ui.resources.tv_login_denied_title
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun StatusPanel(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        // The medium design-system gap separates the spinner from the text, and DeniedPanel uses
        // the same gap below its title.
        Spacer(Modifier.height(VpnSpacing.md))
        Text(
            text = text,
            color = vpnColors().textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
internal fun DeniedPanel() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(Res.string.tv_login_denied_title),
            color = vpnColors().textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(VpnSpacing.md))
        // Passing the resolved subtitle into StatusPanel reuses its spinner and text styling
        // rather than adding another Text here.
        StatusPanel(stringResource(Res.string.tv_login_denied_subtitle))
    }
}
