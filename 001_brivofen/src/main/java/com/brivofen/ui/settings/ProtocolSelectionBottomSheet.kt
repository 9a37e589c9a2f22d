/*
 * Shows a bottom sheet where the user picks one protocol preference from three fixed options, and
 * reports the pick to the caller. ProtocolSelectionBottomSheet draws a title and then the option
 * list, and ProtocolRow draws each entry. The current choice is not stored here. It is passed in
 * as selected and compared with each option. Clicking a row calls onSelected with that value and
 * then onDismiss, so the sheet closes after every choice.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.ui.components.BottomSheetContainer
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.network_protocol_row_title
import com.brivofen.ui.resources.protocol_auto_description
import com.brivofen.ui.resources.protocol_auto_label
import com.brivofen.ui.resources.protocol_hysteria2_description
import com.brivofen.ui.resources.protocol_hysteria2_label
import com.brivofen.ui.resources.protocol_xray_description
import com.brivofen.ui.resources.protocol_xray_label

import org.jetbrains.compose.resources.stringResource

/** Protocol selection bottom sheet: Auto / Hysteria2 / XRay. */
@Composable
fun ProtocolSelectionBottomSheet(
    selected: ProtocolPreference,
    onSelected: (ProtocolPreference) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same onDismiss is handed to the container and to every row's click handler, so the
    // caller gets it both after a pick and whenever the container triggers it.
    BottomSheetContainer(
        onDismiss = onDismiss,
        containerColor = BottomSheetDefaults.containerColor,
    ) {
            Text(
                stringResource(Res.string.network_protocol_row_title),
                modifier = Modifier.padding(
                    horizontal = VpnScreenPadding.horizontal(),
                    vertical = VpnSpacing.md,
                ),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            HorizontalDivider(color = vpnColors().divider)

            // The list is rebuilt on each recomposition because its labels come from
            // stringResource, which must be read inside a composable. List order is the on-screen
            // order. Each of AUTO, HYSTERIA2 and XRAY appears once, so at most one row can match
            // selected.
            val options = listOf(
                ProtocolOption(
                    value = ProtocolPreference.AUTO,
                    label = stringResource(Res.string.protocol_auto_label),
                    description = stringResource(Res.string.protocol_auto_description),
                ),
                ProtocolOption(
                    value = ProtocolPreference.HYSTERIA2,
                    label = stringResource(Res.string.protocol_hysteria2_label),
                    description = stringResource(Res.string.protocol_hysteria2_description),
                ),
                ProtocolOption(
                    value = ProtocolPreference.XRAY,
                    label = stringResource(Res.string.protocol_xray_label),
                    description = stringResource(Res.string.protocol_xray_description),
                ),
            )
            // A row is marked selected by equality with the passed-in preference, so a value
            // matching none of the three would show no tick. On click, onSelected runs before
            // onDismiss, so the caller gets the new value before the sheet is removed.
            options.forEachIndexed { index, option ->
                ProtocolRow(
                    label = option.label,
                    description = option.description,
                    isSelected = option.value == selected,
                    onClick = {
                        onSelected(option.value)
                        onDismiss()
                    },
                )
                // Dividers go only between rows. With three options, lastIndex is 2, so indexes 0
                // and 1 each get one, giving two dividers and none under the last row.
                if (index < options.lastIndex) {
                    HorizontalDivider(color = vpnColors().divider)
                }
            }

            // Leave some breathing room at the bottom.
            Spacer(Modifier.height(VpnSpacing.xxxl))
    }
}

/**
 * Draws one option row as a text column plus a trailing tick shown only when isSelected is true.
 * clickable comes before padding in the modifier chain, so the padded area is part of the click
 * target too.
 */
@Composable
private fun ProtocolRow(
    label: String,
    description: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = VpnScreenPadding.horizontal(),
                vertical = VpnSpacing.md,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width left over after the tick. Long labels then
        // ellipsize at one line and descriptions at two, instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f)) {
            // The selected option also gets a bold label, so the choice shows in the text as well
            // as through the icon.
            Text(
                label,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                ),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(VpnSpacing.xxs))
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Unselected rows skip both the spacer and the icon, so their text gets the full width.
        // The icon has a null contentDescription, so it carries no spoken label of its own.
        if (isSelected) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                HugeIcons.Tick01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}
