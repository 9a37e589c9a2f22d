/*
 * Renders a scrollable, height-capped radio list of devices in which the caller owns the
 * selection. DeviceLimitPicker keys one lazy item per device and hands each row its own click
 * lambda. DeviceLimitRow builds the tappable row and its label. selectedRowTint supplies an
 * animated background only when the style asks for highlighting. No selection state is kept here:
 * a row shows as selected only when its id equals selectedId, so the radio moves only after the
 * caller updates selectedId from onSelected.
 */
package com.brivofen.ui.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.core.util.formatRelativeIsoUtc
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec

/**
 * A selectable list of devices, one radio row per device.
 * When a device has neither a name nor an OS, its row falls back to a
 * truncated device id ([DEVICE_ID_FALLBACK_LEN]).
 *
 * @param devices the devices to list.
 * @param selectedId id of the currently selected device.
 * @param onSelected called with the device id when a row is tapped.
 * @param style layout options ([DeviceLimitPickerStyle]).
 * @param enabled whether the rows can be selected.
 */
@Composable
fun DeviceLimitPicker(
    devices: List<DeviceLimitDevice>,
    selectedId: String,
    onSelected: (String) -> Unit,
    style: DeviceLimitPickerStyle,
    enabled: Boolean = true,
) {
    LazyColumn(
        modifier = Modifier.heightIn(max = style.maxHeight),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
    ) {
        // Keying by deviceId keeps each row's composition, including its tint animation, tied to
        // the same device when the list changes order. Lazy list keys must be unique, so devices
        // must not repeat an id.
        items(devices, key = { it.deviceId }) { device ->
            val isSelected = device.deviceId == selectedId
            DeviceLimitRow(
                device = device,
                isSelected = isSelected,
                enabled = enabled,
                highlightSelected = style.highlightSelected,
                onSelected = { onSelected(device.deviceId) },
            )
        }
    }
}

@Composable
private fun DeviceLimitRow(
    device: DeviceLimitDevice,
    isSelected: Boolean,
    enabled: Boolean,
    highlightSelected: Boolean,
    onSelected: () -> Unit,
) {
    // When highlighting is off, selectedRowTint is never called, so that row creates no animation
    // state and adds no background.
    val tint =
        if (highlightSelected) {
            Modifier.background(
                color = selectedRowTint(isSelected),
                shape = VpnRadius.unifiedShape,
            )
        } else {
            Modifier
        }
    // The selectable modifier covers the whole row, so a tap anywhere selects it unless enabled is
    // false. The tint is chained before it, so the background fills the full row width.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(tint)
                .selectable(selected = isSelected, enabled = enabled, onClick = onSelected),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves clicks to the row's selectable modifier, so one tap fires
        // onSelected once rather than twice.
        RadioButton(selected = isSelected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(VpnSpacing.sm))
        Column(modifier = Modifier.weight(1f).padding(vertical = VpnSpacing.xs)) {
            // The label falls back from name to OS to the first DEVICE_ID_FALLBACK_LEN characters
            // of the id, and ifBlank treats whitespace as missing. For example, a blank name and
            // OS with id "a1b2c3d4e5f6" shows "a1b2c3d4", while an id shorter than 8 characters
            // shows in full.
            val label = device.deviceName.ifBlank {
                device.deviceOs.ifBlank {
                    device.deviceId.take(DEVICE_ID_FALLBACK_LEN)
                }
            }
            Text(label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The last-seen line appears only when formatRelativeIsoUtc returns non-null;
            // otherwise the row shows the label alone.
            formatRelativeIsoUtc(device.lastSeenAtIso)?.let { lastSeen ->
                Text(
                    text = lastSeen,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Selected-row tint fades over [fadeSpec] (reduced-motion-aware). */
@Composable
private fun selectedRowTint(isSelected: Boolean): androidx.compose.ui.graphics.Color {
    val reduced = com.brivofen.ui.designsystem.LocalReducedMotion.current
    val target =
        if (isSelected) {
            MaterialTheme.colorScheme.primary.copy(alpha = SELECTED_TINT_ALPHA)
        } else {
            androidx.compose.ui.graphics.Color.Transparent
        }
    // The colour animates toward target whenever isSelected changes, so a deselected row fades to
    // transparent instead of snapping. The reduced-motion flag read above is passed into fadeSpec.
    val tint by androidx.compose.animation.animateColorAsState(
        targetValue = target,
        animationSpec =
            fadeSpec(
                140,
                reduced,
                com.brivofen.ui.designsystem.AnimationConstants.Easings.tint,
            ),
        label = "limit_row_tint",
    )
    return tint
}

private const val DEVICE_ID_FALLBACK_LEN = 8
/**
 * Applied as alpha on the primary colour, so the selected tint stays faint behind the row's text.
 */
private const val SELECTED_TINT_ALPHA = 0.1f
