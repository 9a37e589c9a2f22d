/*
 * Turns a list index into one picker row. The item at that index is cast to DeviceLimitDevice, and
 * its id is compared with selectedId to set both the row's selection and the radio button. Tapping
 * the row passes that id to onSelected, and enabled gates the row and the button together.
 */
package com.brivofen.ui.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.core.util.formatRelativeIsoUtc
import com.brivofen.ui.designsystem.VpnSpacing

// Renders one selectable device row of the device-limit picker: a radio button, the device's
// display name and, when available, when it was last seen.
class DeviceLimitPickerItemContent(
    private val items: List<Any?>,
    private val selectedId: String,
    private val enabled: Boolean,
    private val onSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws for any element that is not a DeviceLimitDevice, and an index outside
        // items also throws.
        val device = items[index] as DeviceLimitDevice
        Row(
            Modifier
                .fillMaxWidth()
                // selectable makes the whole row tappable.
                .selectable(
                    selected = device.deviceId == selectedId,
                    enabled = enabled,
                    onClick = { onSelected(device.deviceId) },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Repeats the row's id comparison and enabled flag so the button's look matches the
            // row's state.
            RadioButton(
                selected = device.deviceId == selectedId,
                onClick = null, // the row's selectable handles the click
                enabled = enabled,
            )
            Spacer(Modifier.width(VpnSpacing.sm))
            // weight(1f) gives the text column the width left after the button and spacer, so long
            // text ellipsizes within it.
            Column(Modifier.weight(1f).padding(vertical = VpnSpacing.xs)) {
                // Falls back to the OS, then to the id's first eight characters, e.g. blank name
                // and OS with id "abcdef123456" shows "abcdef12".
                Text(
                    device.deviceName.ifBlank { device.deviceOs.ifBlank { device.deviceId.take(8) } },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line appears only when formatRelativeIsoUtc returns non-null.
                formatRelativeIsoUtc(device.lastSeenAtIso)?.let { seen ->
                    Text(
                        seen,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
