/*
 * Shows a bottom sheet that lists every UiLanguageOption as a tappable row, with the current
 * choice shown in bold and marked with a tick. Tapping a row passes that option to onSelected and
 * then calls onDismiss, so the sheet closes after any choice. The public composable lays out the
 * title, the dividers and the rows. The private row composable draws one entry and forwards its
 * click.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.brivofen.ui.components.BottomSheetContainer
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_language
import org.jetbrains.compose.resources.stringResource

@Composable
fun LanguageSelectionBottomSheet(
    selected: UiLanguageOption,
    onSelected: (UiLanguageOption) -> Unit,
    onDismiss: () -> Unit,
) {
    BottomSheetContainer(
        onDismiss = onDismiss,
        containerColor = BottomSheetDefaults.containerColor,
    ) {
        Text(
            text = stringResource(Res.string.settings_language),
            modifier = Modifier
                .padding(
                    horizontal = VpnScreenPadding.horizontal(),
                    vertical = VpnSpacing.md,
                ),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        HorizontalDivider(color = vpnColors().divider)
        // Rows follow the declaration order of UiLanguageOption.entries, and label() is called
        // again for each entry on every recomposition.
        val options = UiLanguageOption.entries.map { it to it.label() }
        options.forEachIndexed { index, (option, label) ->
            val onClick = remember(option, onSelected, onDismiss) {
                {
                    // The choice is reported before dismissal, so the caller receives the new
                    // option while the sheet is still open.
                    onSelected(option)
                    onDismiss()
                }
            }
            LanguageRow(label = label, isSelected = option == selected, onClick = onClick)
            // Dividers go only between rows. With three options, indexes 0 and 1 get a divider
            // after them and index 2, the lastIndex, does not, which gives two dividers.
            if (index < options.lastIndex) {
                HorizontalDivider(color = vpnColors().divider)
            }
        }
        Spacer(Modifier.height(VpnSpacing.xxxl))
    }
}

@Composable
private fun LanguageRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    val onClickAction = remember(onClick) { onClick }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClickAction)
            .padding(
                horizontal = VpnScreenPadding.horizontal(),
                vertical = VpnSpacing.lg,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the label takes the width left over, and one ellipsized line keeps the
        // tick visible at the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge.copy(
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Only the selected row gets the spacer and the tick.
        if (isSelected) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.Tick01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}
