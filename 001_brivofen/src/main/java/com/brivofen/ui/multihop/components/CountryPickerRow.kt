/*
 * Renders one tappable country entry for the multi-hop picker by turning the country code into a
 * localized name and a flag emoji and laying them out in one clickable row. A single remembered
 * interaction source feeds both the press-scale effect and the click indication. The divider's
 * start offset is built from the same padding, flag size and gap values the row uses, so the two
 * stay aligned.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.lock
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_premium_badge_content_description
import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.util.countryCodeToFlag
import org.jetbrains.compose.resources.stringResource

/**
 * Country picker row for the multi-hop screen: flag, localized country
 * name and an optional trailing lock glyph, with an optional divider.
 */
@Composable
fun CountryPickerRow(
    countryCode: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    /** Render a trailing lock glyph. */
    locked: Boolean = false,
) {
    val name = rememberLocalizedCountryOnly(countryCode)
    // These three values are kept in locals because the divider below sums them, so changing one
    // moves both the row content and the divider start.
    val horizontalPadding = VpnScreenPadding.horizontal()
    val flagSize = VpnIconSize.lg
    val flagGap = VpnSpacing.lg
    // Remembered so the same source survives recomposition; pressScale and clickable both read it,
    // so one press drives both the scale effect and the theme's indication.
    val interactionSource = remember { MutableInteractionSource() }

    Column(modifier = modifier) {
        // Padding is applied after clickable, so the touch target and press scaling cover the
        // padded area, not just the flag and text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressScale(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClick = onClick,
                )
                .padding(horizontal = horizontalPadding, vertical = VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularFlag(
                flagEmoji = countryCode.countryCodeToFlag(),
                size = flagSize,
            )
            Spacer(Modifier.width(flagGap))
            // weight(1f) gives the name all the width left after the flag, gap and optional lock,
            // so a long name ellipsizes on one line instead of pushing the lock out of the row.
            Text(
                text = name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Locking only adds the icon; onClick still fires, so the caller decides what a tap on
            // a locked country does.
            if (locked) {
                Icon(
                    imageVector = HugeIcons.lock,
                    contentDescription = stringResource(Res.string.servers_premium_badge_content_description),
                    tint = vpnColors().accentInk,
                    modifier = Modifier.size(VpnIconSize.sm),
                )
            }
        }
        if (showDivider) {
            // Inset the divider so it starts where the country name text begins.
            HorizontalDivider(
                modifier = Modifier.padding(start = horizontalPadding + flagSize + flagGap),
                thickness = 0.5.dp,
                color = vpnColors().divider,
            )
        }
    }
}
