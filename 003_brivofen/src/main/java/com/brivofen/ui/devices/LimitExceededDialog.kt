/*
 * Shows a dialog for a device-limit error that lets the user choose one listed device to remove,
 * then hands that device's id to onConfirm. The chosen id is held in saveable state keyed by the
 * error's cleanupToken. The confirm button is enabled only while that id belongs to a device in
 * the error's list. An empty list shows a hint instead of the picker.
 */
package com.brivofen.ui.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import com.brivofen.core.error.AppError
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.devices_limit_title
import com.brivofen.ui.resources.devices_limit_select_to_remove
import com.brivofen.ui.resources.devices_limit_no_list_hint
import com.brivofen.ui.resources.devices_remove_remove
import com.brivofen.ui.resources.devices_remove_dismiss
import org.jetbrains.compose.resources.stringResource

/**
 * Built once at file level and reused on every recomposition: it caps the picker list at 320dp
 * tall and highlights the selected row.
 */
private val LOGIN_PICKER_STYLE = DeviceLimitPickerStyle(maxHeight = 320.dp, highlightSelected = true)

@Composable
fun LimitExceededDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    onConfirm: (deviceIdToRemove: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying on cleanupToken keeps the choice across configuration changes but restarts at the
    // first device whenever a new token arrives.
    var selectedId by rememberSaveable(error.cleanupToken) {
        mutableStateOf(error.devices.firstOrNull()?.deviceId ?: "")
    }

    // With no devices, any() returns false, so confirm stays disabled. It is also false if a
    // restored id no longer matches any listed device.
    val canConfirm = remember(error.devices, selectedId) {
        error.devices.any { it.deviceId == selectedId }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(
                    Res.string.devices_limit_title,
                    error.current,
                    error.max,
                ),
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(Res.string.devices_limit_select_to_remove),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(VpnSpacing.sm))
                // The picker is skipped here because there is nothing to choose.
                if (error.devices.isEmpty()) {
                    Text(
                        text = stringResource(Res.string.devices_limit_no_list_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // onSelect writes back to selectedId, which recomputes canConfirm and changes
                    // the id that the confirm button passes on.
                    DeviceLimitPicker(
                        devices = error.devices,
                        selectedId = selectedId,
                        onSelected = { selectedId = it },
                        style = LOGIN_PICKER_STYLE,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selectedId) },
                enabled = canConfirm,
            ) { Text(text = stringResource(Res.string.devices_remove_remove)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(Res.string.devices_remove_dismiss)) }
        },
    )
}
