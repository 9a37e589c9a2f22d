/*
 * Two stateless Compose pieces for the sign-in instruction pane: a tinted card that shows a small
 * label above a large value, and a status row that pairs a spinner with a waiting or offline
 * message. Colors come from vpnColors and MaterialTheme, and spacing and shape come from the
 * design system. Callers change what is shown only by passing new arguments.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_offline
import com.brivofen.ui.resources.tv_login_waiting
import org.jetbrains.compose.resources.stringResource

/**
 * Progress indicator size/stroke inside [PollStatusLine].
 */
private val SPINNER_SIZE = 20.dp
private val SPINNER_STROKE = 2.dp

/**
 * highlighted changes two things: the tint hue (primary instead of textSecondary) and the value
 * color. The tint alpha is CARD_TINT_ALPHA either way, and the label is always textSecondary.
 */
@Composable
internal fun CodeCard(label: String, value: String, highlighted: Boolean) {
    val colors = vpnColors()
    val primary = MaterialTheme.colorScheme.primary
    // Clipping comes before background so the tint fills only the rounded shape. Padding comes
    // after background so the padded area is tinted too.
    Column(
        modifier = Modifier
            .clip(VpnRadius.unifiedShape)
            .background(
                if (highlighted) primary.copy(alpha = CARD_TINT_ALPHA)
                else colors.textSecondary.copy(alpha = CARD_TINT_ALPHA)
            )
            .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(VpnSpacing.xs))
        // Adding 2.sp letter spacing to headlineMedium spreads the value's characters apart so it
        // is easier to read off or copy.
        Text(
            text = value,
            color = if (highlighted) primary else colors.textPrimary,
            style = MaterialTheme.typography.headlineMedium.copy(letterSpacing = 2.sp)
        )
    }
}

/**
 * Spinner plus status text. [isOffline] switches to the offline message
 * and the error color.
 */
@Composable
internal fun PollStatusLine(isOffline: Boolean) {
    val colors = vpnColors()
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No progress value is passed, so the indicator spins indefinitely. Its color follows the
        // same isOffline choice as the text.
        CircularProgressIndicator(
            modifier = Modifier.size(SPINNER_SIZE),
            strokeWidth = SPINNER_STROKE,
            color = if (isOffline) MaterialTheme.colorScheme.error else colors.textSecondary
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        // isOffline picks both the message resource and the error color.
        Text(
            text = stringResource(
                if (isOffline) Res.string.tv_login_offline else Res.string.tv_login_waiting
            ),
            color = if (isOffline) MaterialTheme.colorScheme.error else colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
