/*
 * Renders a previously used account number as one full-width outlined row, with a small label
 * above the number in a monospace font and a trailing delete icon. One interaction source drives
 * both the press-scale effect and the click indication, and the enabled flag gates both the row
 * tap and the forget button.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import com.brivofen.ui.designsystem.VpnIcons
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_button_forget
import com.brivofen.ui.resources.account_auth_history_label
import org.jetbrains.compose.resources.stringResource

/**
 * groupedNumber is shown exactly as passed in, with no formatting applied here, and neither
 * callback fires while enabled is false.
 */
@Composable
internal fun LastUsedAccountChip(
    groupedNumber: String,
    enabled: Boolean,
    onClick: () -> Unit,
    onForget: () -> Unit,
) {
    // The whole row is the tap target; the trailing button forgets the account.
    val interaction = remember { MutableInteractionSource() }
    // Order matters in this chain: clip comes before border and clickable, so the outline and the
    // press indication follow the same rounded shape. Padding comes last, so it insets the content
    // while staying inside the tap area, and only the start is padded, leaving the icon button
    // against the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(scale = 0.98f, interactionSource = interaction)
            .clip(VpnRadius.unifiedShape)
            .border(OutlineBorderWidth, AuthSecondaryBorder, VpnRadius.unifiedShape)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(start = VpnSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the icon button is measured,
        // so the button keeps its size at the trailing edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = VpnSpacing.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(Res.string.account_auth_history_label),
                style = MaterialTheme.typography.labelSmall,
                color = AuthMessage,
            )
            Text(
                text = groupedNumber,
                style = MaterialTheme.typography.titleSmall.copy(fontFamily = FontFamily.Monospace),
                color = AuthTitle,
            )
        }
        // The check inside the lambda repeats the button's enabled flag, so onForget cannot run
        // while the chip is disabled.
        IconButton(
            onClick = { if (enabled) onForget() },
            enabled = enabled,
        ) {
            // The forget label serves as the content description, because the icon has no visible
            // text for screen readers.
            Icon(
                imageVector = VpnIcons.Delete,
                contentDescription = stringResource(Res.string.account_auth_button_forget),
                tint = AuthMessage,
            )
        }
    }
}
