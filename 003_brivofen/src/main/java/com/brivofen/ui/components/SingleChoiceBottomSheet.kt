/*
 * Shows a modal sheet with a title, a divider and one tappable row per option of a SingleChoice,
 * marking each option whose value equals the current selection. SingleChoiceBottomSheet builds a
 * click callback for each row and hands it, with the shared row style, to ChoiceRow. ChoiceRow
 * lays out the label, an optional description and the tick, and ChoiceLabel sets the bold or
 * normal weight. The caller owns the selection and learns of changes only through onSelected;
 * nothing here stores state.
 */
package com.brivofen.ui.components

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.tick01

/**
 * A bottom sheet that lists [choice]'s options and reports the user's selection.
 * Picking a row invokes [onSelected] and then dismisses the sheet.
 *
 * Visual variants are configured via [rowStyle].
 */
@Composable
fun <T> SingleChoiceBottomSheet(
    title: String,
    choice: SingleChoice<T>,
    onSelected: (T) -> Unit,
    onDismiss: () -> Unit,
    rowStyle: ChoiceRowStyle = ChoiceRowStyle(),
) {
    BottomSheetContainer(
        onDismiss = onDismiss,
        containerColor = BottomSheetDefaults.ContainerColor,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        )
        HorizontalDivider(color = vpnColors().divider)

        val options = choice.options
        for ((index, option) in options.withIndex()) {
            // Selection is matched by equality of values, so if two options carry equal values,
            // both rows show as selected.
            val isSelected = option.value == choice.selected
            // Keying on onSelected, option and onDismiss reuses the same lambda across
            // recompositions until one of them changes. The body calls onSelected before
            // onDismiss, so the caller receives the value before the sheet closes.
            val onClick = remember(onSelected, option, onDismiss) {
                {
                    onSelected(option.value)
                    onDismiss()
                }
            }
            ChoiceRow(
                option = option,
                isSelected = isSelected,
                style = rowStyle,
                onClick = onClick,
            )
            // Dividers appear only between rows. With three options lastIndex is 2, so dividers
            // follow indices 0 and 1; one option gets none, and an empty list leaves only the
            // title and its divider.
            if (index < options.lastIndex) {
                HorizontalDivider(color = vpnColors().divider)
            }
        }
        // Fixed space below the last row so it does not sit against the bottom edge of the sheet.
        Spacer(Modifier.height(VpnSpacing.xxxl))
    }
}

@Composable
private fun <T> ChoiceRow(
    option: ChoiceOption<T>,
    isSelected: Boolean,
    style: ChoiceRowStyle,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = style.verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val description = option.description
        // Without a description the label itself takes the remaining width, which keeps the tick
        // at the end edge. With a description, the weighted Column takes that width instead and
        // stacks the label above the description.
        if (description == null) {
            ChoiceLabel(option.label, isSelected, style.labelMaxLines, Modifier.weight(1f))
        } else {
            Column(modifier = Modifier.weight(1f)) {
                ChoiceLabel(option.label, isSelected, style.labelMaxLines)
                Spacer(Modifier.height(VpnSpacing.xxs))
                // The description is always capped at two lines with an ellipsis, independent of
                // style.labelMaxLines.
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only the selected row gets the tick. Its contentDescription is null, so selection is
        // shown visually by the tick and the bold label.
        if (isSelected) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.tick01,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.size(VpnIconSize.md),
            )
        }
    }
}

@Composable
private fun ChoiceLabel(
    text: String,
    isSelected: Boolean,
    maxLines: Int,
    modifier: Modifier = Modifier,
) {
    // The weight comes from copying bodyLarge, so all other typography follows the theme and only
    // boldness depends on isSelected.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge.copy(
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        ),
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}
