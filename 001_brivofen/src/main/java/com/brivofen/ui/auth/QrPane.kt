/*
 * Stacks a fixed-size QR code above a centered countdown line, using the design system's spacing
 * and secondary text color. The caller supplies both the payload and the seconds left, so each new
 * secondsRemaining value recomposes the countdown text.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.install.QrCodeBox
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_expires_in
import com.brivofen.ui.resources.tv_login_qr_cd
import org.jetbrains.compose.resources.stringResource

/**
 * Passed to Modifier.size, which uses it as both width and height, keeping the code square.
 */
private val QR_SIZE = 240.dp

// QR code for the device login, with the remaining time shown below it.
@Composable
internal fun QrPane(payload: String, secondsRemaining: Long) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The arguments are positional: the payload to encode, the tv_login_qr_cd string, then the
        // size modifier.
        QrCodeBox(
            payload,
            stringResource(Res.string.tv_login_qr_cd),
            Modifier.size(QR_SIZE),
        )
        Spacer(Modifier.height(VpnSpacing.md))
        // The OpenType "tnum" feature gives digits equal widths, so the countdown text does not
        // jitter as its value changes.
        Text(
            stringResource(Res.string.tv_login_expires_in, formatCountdown(secondsRemaining)),
            style =
                MaterialTheme.typography.bodySmall.copy(
                    fontFeatureSettings = "tnum",
                ),
            color = vpnColors().textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}
