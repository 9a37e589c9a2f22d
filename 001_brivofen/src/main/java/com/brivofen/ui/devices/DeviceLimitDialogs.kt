/*
 * The device-limit refusal shown when a connect attempt is turned away: a full dialog that can
 * release a device slot in place, and a reduced one for scoped sessions.
 */
package com.brivofen.ui.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.devices_limit_select_to_remove
import com.brivofen.ui.resources.devices_manage
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.servers_view_plans
import org.jetbrains.compose.resources.stringResource

private val CONNECT_PICKER_STYLE = DeviceLimitPickerStyle(maxHeight = 240.dp, highlightSelected = false)

/**
 * The refusal for a connect attempt over the device limit. When [slotReleaseState] is offered, a
 * tap on a listed device releases it; [extraContent] sits below (e.g. a trial offer).
 */
@Composable
fun DeviceLimitConnectDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    onManageDevices: () -> Unit,
    onDismiss: () -> Unit,
    onBuyPremium: (() -> Unit)?,
    slotReleaseState: DeviceSlotReleaseState,
    extraContent: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppErrorStrings.title(error)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(AppErrorStrings.message(error), style = MaterialTheme.typography.bodyMedium)
                val onRelease = slotReleaseState.onRelease
                if (slotReleaseState.isOffered && onRelease != null) {
                    Spacer(Modifier.height(VpnSpacing.sm))
                    Text(
                        text = stringResource(Res.string.devices_limit_select_to_remove),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Rows are disabled while a release is running, so one device is released at a time.
                    DeviceLimitPicker(
                        devices = slotReleaseState.devices,
                        selectedId = slotReleaseState.revokingDeviceId.orEmpty(),
                        onSelected = onRelease,
                        style = CONNECT_PICKER_STYLE,
                        enabled = slotReleaseState.revokingDeviceId == null,
                    )
                }
                slotReleaseState.failure?.let { failure ->
                    Text(
                        text = AppErrorStrings.message(failure),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                extraContent()
            }
        },
        confirmButton = {
            TextButton(onClick = onManageDevices) { Text(stringResource(Res.string.devices_manage)) }
        },
        dismissButton = {
            Column {
                onBuyPremium?.let { buy ->
                    TextButton(onClick = buy) { Text(stringResource(Res.string.servers_view_plans)) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.error_action_dismiss)) }
            }
        },
    )
}

/** The reduced refusal for scoped sessions: the message and a dismiss button only. */
@Composable
fun DeviceLimitScopedDialog(error: AppError.Vpn.DeviceLimitExceeded, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppErrorStrings.title(error)) },
        text = { Text(AppErrorStrings.message(error)) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.error_action_dismiss)) }
        },
    )
}
