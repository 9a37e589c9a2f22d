/*
 * Renders one tappable country row: a circular flag emoji built from the country code, then the
 * localized country name, with an optional hairline divider underneath. The spacing values are
 * read once into locals, so the row and the divider inset use the same numbers and stay aligned.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressClickable
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.util.countryCodeToFlag

/**
 * Taps anywhere on the row go to onClick, while the modifier parameter applies to the outer column
 * rather than to the clickable row.
 */
@Composable
fun CountryPickerRow(
    countryCode: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
) {
    val countryName = rememberLocalizedCountryOnly(countryCode)
    // These three values set both the row layout and the divider inset below, so a change to one
    // of them moves both together.
    val horizontalPadding = VpnScreenPadding.horizontal()
    val flagSize = VpnIconSize.lg
    val flagGap = VpnSpacing.lg

    Column(verticalArrangement = Arrangement.Top, modifier = modifier) {
        // pressClickable comes before padding, so the padded area around the flag and name is part
        // of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressClickable(onClick = onClick)
                .padding(horizontal = horizontalPadding, vertical = VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            CircularFlag(
                flag = countryCodeToFlag(countryCode),
                size = flagSize,
            )

            Spacer(Modifier.width(flagGap))

            // With weight 1f the name takes all the width left after the flag and gap, and the
            // one-line ellipsis stops long names from making the row taller.
            Text(
                text = countryName,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The inset adds up the same three values: for example, 16dp padding, a 24dp flag and a
        // 12dp gap start the divider at 52dp.
        if (showDivider) {
            // Divider is inset so it lines up with the country name text.
            HorizontalDivider(
                modifier = Modifier.padding(start = horizontalPadding + flagSize + flagGap),
                thickness = 0.5.dp,
                color = vpnColors().divider,
            )
        }
    }
}
